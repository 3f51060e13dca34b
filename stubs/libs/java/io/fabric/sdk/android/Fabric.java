// Stand-in for Fabric (io.fabric.sdk.android): holds the kits of the first Fabric.with call.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /** The first call starts Fabric with its kits; later calls return it unchanged. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits.clone());
        }
        return singleton;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        for (Kit kit : singleton.kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
