// Stand-in for Play services' GCM listener service (com.google.android.gms.gcm): the base of an app's push listener.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Play services starts the app's service (declared for action com.google.android.c2dm.intent.RECEIVE)
 * with a message: extra "from" is the sender, the other extras are the message's data. Each one is
 * handed to onMessageReceived on a background thread; the service stops when it is done.
 */
public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent.getExtras();
        final String from = data.getString("from");
        data.remove("from");
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
