package com.soldevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldevik.SoldevikApplication;
import com.soldevik.stub.Push;
import com.soldevik.util.LogEventHelper;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system around the app under Robolectric (stubs/, not the app's code).
 * Robolectric records startService() calls but leaves running them to its caller; this class does
 * the system's part: it creates each started service once, hands it every start intent, and runs
 * the main looper, as a device would.
 */
public final class Host {

    private static Application owner;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static long picassoDone = -1000;
    private static final Map<SurfaceHolder, String> surfaces = new WeakHashMap<>();

    private Host() {
    }

    /**
     * The device's part before the app runs: its calendar provider, media store and player, the
     * installed video module, camera, microphone and accelerometer, the user's grants, and Play
     * services receiving the stub backend's pushes (GCM).
     */
    public static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh app process: what the app keeps per process starts over (Picasso's queues
        // would otherwise wait on the last test's clock).
        ReflectionHelpers.setStaticField(LogEventHelper.class, "activityCount", 0);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        picassoDone = -1000;
        // Spinner.setSelection reports the selection after layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Media.install();
        VideoModule.install();
        DeviceCamera.install();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Push.gcm = (registrationId, data) -> new Handler(Looper.getMainLooper()).post(() -> gcm(app, registrationId, data));
    }

    /**
     * Play services on the device: a message for a registration id of this install (InstanceID's
     * tokens, by sender) starts the app's GCM listener service with it, from that sender.
     */
    private static void gcm(Application app, String registrationId, Map<String, String> data) {
        for (Map.Entry<String, ?> token : app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            if (registrationId.equals(token.getValue())) {
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                        .putExtra("from", token.getKey().split("\\|")[0]);
                for (Map.Entry<String, String> e : data.entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue());
                }
                ResolveInfo listener = app.getPackageManager().resolveService(intent, 0);
                app.startService(intent.setClassName(app, listener.serviceInfo.name));
            }
        }
    }

    /** Starts the services the app asked for since the last call. */
    public static synchronized void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            services.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(serviceClass(name)).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs services and the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Host: condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs services and the main looper until no request of the app is pending and nothing has
     * happened for a while (messages due later stay queued: Robolectric's clock only moves when
     * told).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 10) {
            runServices();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            boolean idle = looper.isIdle() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                    && !DeviceWebView.busy();
            looper.idle();
            quiet = idle && pendingRequests() == 0 ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Host: the app did not settle within 30 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int pendingRequests() {
        SoldevikApplication app = SoldevikApplication.getInstance();
        if (app == null || app.getServiceHelper() == null) {
            return 0;
        }
        Map<?, ?> pending = ReflectionHelpers.getField(app.getServiceHelper(), "pendingRequests");
        return pending.size();
    }

    /**
     * Settles, letting the device's clock run while Picasso shows images: its dispatcher hands
     * over loaded images in batches and the views fade them in, both on the clock.
     */
    public static void settleShowingImages() {
        settle();
        long end = System.currentTimeMillis() + 30000;
        while (picassoBusy()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Host: Picasso did not show its images within 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** True while Picasso has images to deliver or, after the last one, until its fade-in is over. */
    private static boolean picassoBusy() {
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso == null) {
            return false;
        }
        Map<?, ?> targets = ReflectionHelpers.getField(picasso, "targetToAction");
        if (!targets.isEmpty()) {
            picassoDone = SystemClock.uptimeMillis();
        }
        return SystemClock.uptimeMillis() < picassoDone + 250;
    }

    /**
     * The user turns the device (held upright, or turned left into landscape): the accelerometer
     * tells the new way up, then the display (ROTATION_90 or ROTATION_0: Robolectric's qualifiers)
     * and the configuration follow (the activities in front then get the change).
     */
    public static void turn(boolean landscape) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                landscape ? new float[] {9.81f, 0, 0} : new float[] {0, 9.81f, 0}).build());
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
    }

    /**
     * The window system's part for the surface views under root: shown, each surface is created and
     * then sized to its view (again when the view's size changes); hidden, it is destroyed.
     * Returns whether any surface changed.
     */
    public static boolean surfaces(View root, boolean shown) {
        boolean changed = false;
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(root)).getFakeSurfaceHolder();
            String size = shown && root.isShown() ? root.getWidth() + "x" + root.getHeight() : null;
            String was = surfaces.get(holder);
            if (size != null ? !size.equals(was) : was != null) {
                changed = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    if (size == null) {
                        callback.surfaceDestroyed(holder);
                    } else if (was == null) {
                        callback.surfaceCreated(holder);
                    }
                }
                if (size != null) {
                    holder.emitSurfaceChanged(holder.getRequestedFormat(), root.getWidth(), root.getHeight());
                }
                surfaces.put(holder, size);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                changed |= surfaces(((ViewGroup) root).getChildAt(i), shown);
            }
        }
        return changed;
    }

    /** The texts a user sees under root, in layout order (a web page's too). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        } else if (root.isShown() && root instanceof WebView) {
            texts.addAll(DeviceWebView.texts((WebView) root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Saves what the windows show as a PNG, each over the ones before at its place on the screen
     * (needs Robolectric's native graphics).
     */
    public static void screenshot(List<View> windows, File png) throws IOException {
        View root = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            canvas.save();
            if (window != root) {
                // Placed as the window manager places it by its gravity and offset, over the dim it asks for.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(255 * params.dimAmount), 0, 0, 0));
                }
                int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                canvas.translate(params.x + (horizontal == Gravity.CENTER_HORIZONTAL ? (root.getWidth() - window.getWidth()) / 2
                        : horizontal == Gravity.RIGHT ? root.getWidth() - window.getWidth() : 0),
                        params.y + (vertical == Gravity.CENTER_VERTICAL ? (root.getHeight() - window.getHeight()) / 2
                        : vertical == Gravity.BOTTOM ? root.getHeight() - window.getHeight() : 0));
            }
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
