// Stand-in for Google Play services (com.google.android.gms): a client that connects to the device account.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting succeeds while the app has a default account. clearDefaultAccountAndReconnect drops
 * it, so the reconnect fails with SIGN_IN_REQUIRED whose resolution is the account chooser,
 * another app: an activity intent with action ACTION_CHOOSE_ACCOUNT, answered with RESULT_OK
 * (extra "authAccount" = the account name) or RESULT_CANCELED. Starting it
 * (ConnectionResult.startResolutionForResult) makes an account the default again.
 */
public final class GoogleApiClient {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private static final String PREFS = "com.google.android.gms";
    private static final String ACCOUNT_CLEARED = "account_cleared";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This stub ignores the API and, below, the scope, where the real Builder records both and
         * connects the client to those APIs with those scopes.
         */
        public Builder addApi(Api<? extends Object> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects in the background; the callbacks follow on the main thread. No-op while connected. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        main.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            ConnectionResult result = attempt();
            if (result.isSuccess()) {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    /**
     * Returns at once from any thread in this stub, where the real blockingConnect waits for the
     * connection and throws if called on the main thread.
     */
    public ConnectionResult blockingConnect() {
        return attempt();
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        setAccountCleared(context, true);
        disconnect();
        connect();
        final Status status = new Status(0);
        return new PendingResult<>(() -> status);
    }

    private ConnectionResult attempt() {
        // The no-account state is a flag in the app's own preferences here, while the real client
        // gets the account from Play services.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ACCOUNT_CLEARED, false)) {
            PendingIntent chooser = PendingIntent.getActivity(context, 0, new Intent(ACTION_CHOOSE_ACCOUNT),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
        }
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS, null);
    }

    /** For ConnectionResult: whether the app has no default account. */
    public static void setAccountCleared(Context context, boolean cleared) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ACCOUNT_CLEARED, cleared).apply();
    }
}
