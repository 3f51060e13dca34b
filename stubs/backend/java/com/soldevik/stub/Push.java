// Stub backend (stubs/, not the app's code): push. A notification created later (a positive seed
// offset) joins its user's notifications when due; each one that becomes due goes through GCM to
// the user's devices registered and enabled through /pushNotificationsRegistration.
package com.soldevik.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class Push {

    /**
     * GCM, set by the device side (stubs/host): hands a message (its data) to the device of that
     * registration id. Unset, messages go nowhere.
     */
    public static volatile BiConsumer<String, Map<String, String>> gcm;

    private final StubBackend backend;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-push");
        t.setDaemon(true);
        return t;
    });

    Push(StubBackend backend, long now) {
        this.backend = backend;
        for (State.Notification n : new ArrayList<>(backend.state.notifications)) {
            if (n.createDate > now) {
                backend.state.notifications.remove(n);
                timer.schedule(() -> due(n), n.createDate - now, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** The notification joins its user's notifications and is pushed to the user's enabled devices. */
    void due(State.Notification n) {
        List<String> devices = new ArrayList<>();
        synchronized (backend) {
            backend.state.notifications.add(n);
            backend.state.user(n.user).devices.forEach((id, enabled) -> {
                if (enabled) {
                    devices.add(id);
                }
            });
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("code", n.code);
        data.put("name", n.name);
        data.put("text", n.text);
        if (n.phaseCode != null) {
            data.put("phaseCode", n.phaseCode);
        }
        BiConsumer<String, Map<String, String>> to = gcm;
        for (String id : devices) {
            if (to != null) {
                to.accept(id, data);
            }
        }
    }

    void stop() {
        timer.shutdownNow();
    }
}
