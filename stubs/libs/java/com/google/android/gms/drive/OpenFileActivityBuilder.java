// Stand-in for Google Drive of Play services (com.google.android.gms.drive): the file picker, another app.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The picker is an activity intent with action ACTION_PICK_FILE and extra EXTRA_FOLDER (the Drive
 * folder's absolute path). It answers RESULT_OK with EXTRA_RESPONSE_DRIVE_ID, a DriveId
 * (DriveId.decodeFromString("DriveId:" + path under the folder)), or RESULT_CANCELED.
 */
public final class OpenFileActivityBuilder {

    public static final String ACTION_PICK_FILE = "com.google.android.gms.drive.action.PICK_FILE";
    public static final String EXTRA_FOLDER = "drive_folder";
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    public IntentSender build(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Client must be connected");
        }
        Context context = client.getContext();
        Intent intent = new Intent(ACTION_PICK_FILE).putExtra(EXTRA_FOLDER, Drive.folder(context).getAbsolutePath());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
