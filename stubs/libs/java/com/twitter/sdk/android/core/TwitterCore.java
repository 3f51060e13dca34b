// Stand-in for Twitter Kit (com.twitter.sdk.android.core): the kit with the app's auth config.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** The kit started by Fabric.with. */
    public static TwitterCore getInstance() {
        TwitterCore core = Fabric.getKit(TwitterCore.class);
        if (core == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return core;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public void logOut() {
        // No session is kept here: every authorize asks the sign-in screen.
    }
}
