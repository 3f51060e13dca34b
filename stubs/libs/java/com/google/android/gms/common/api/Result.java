// Stand-in for Google Play services (com.google.android.gms): what a PendingResult gives.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
