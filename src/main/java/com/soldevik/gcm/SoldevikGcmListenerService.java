package com.soldevik.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.android.gms.gcm.GcmListenerService;
import com.soldevik.R;
import com.soldevik.ui.activity.MainActivity;

/**
 * Posts each pushed notification as a system notification showing its text. Its id is the
 * notification code's hashCode(), by which NotificationsFragment cancels it once read; a tap opens
 * MainActivity on the notification (MainActivity.createIntent).
 */
public class SoldevikGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String code = data.getString("code");
        // The request code keeps one PendingIntent per notification: their intents differ only in
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, code.hashCode(),
                MainActivity.createIntent(this, code, data.getString("phaseCode"), data.getString("name")),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(Html.fromHtml(data.getString("text")))
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(code.hashCode(), builder.build());
    }
}
