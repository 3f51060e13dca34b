// Stand-in for Google Cloud Messaging of Play services (com.google.android.gms.gcm).
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    /** The scope of InstanceID.getToken for a GCM registration. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
