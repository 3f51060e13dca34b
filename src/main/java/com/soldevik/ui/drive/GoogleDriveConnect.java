/*
 * Connects a GoogleApiClient to Drive with file scope and shows a non-cancelable wait dialog while
 * it connects. Once connected, it either clears the default account and reconnects or opens
 * Drive's file picker, depending on the flag stored by the latest pickGoogleDrive call. If the
 * connection fails, it starts the failure's resolution when there is one; otherwise it shows a
 * Play Services error dialog. Both the picker and the resolution report back to the activity's
 * onActivityResult, with request codes 10 and 9.
 */
package com.soldevik.ui.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.soldevik.R;

public class GoogleDriveConnect {

    private static final String TAG = GoogleDriveConnect.class.getSimpleName();
    private Activity activity;
    private ProgressDialog progressDialog;
    private GoogleApiClient googleApiClient;
    /**
     * Written on every pickGoogleDrive call and read in onConnected, so it decides what a
     * connection leads to: an account reset when true, the file picker when false.
     */
    private boolean changeGoogleDriveAccountRequested = false;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // Dismisses the wait dialog that pickGoogleDrive shows right after connect().
            progressDialog.dismiss();
            if (changeGoogleDriveAccountRequested) {
                googleApiClient.clearDefaultAccountAndReconnect();
            } else {
                // The IntentSender opens Drive's own file chooser, bound to the account this
                // client connected with.
                IntentSender intentSender = Drive.DriveApi
                        .newOpenFileActivityBuilder()
                        .build(googleApiClient);
                try {
                    // The chosen file comes back to the activity with request code 10.
                    activity.startIntentSenderForResult(
                            intentSender, 10, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // the file picker could not be started; nothing else to do
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Shows a wait dialog only if none is already visible, so a suspension does not stack
            // a second dialog over one that is showing.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait_), true, false);
            }
        }
    };
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            progressDialog.dismiss();

            // A failure with a resolution, such as picking an account or granting consent, is
            // handed to Play Services, and its outcome reaches the activity with request code 9.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(activity, 9);
                } catch (IntentSender.SendIntentException e) {
                    // Falls back to the generic error dialog when the resolution intent cannot be
                    // sent.
                    GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 0).show();
                }
            } else {
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 0).show();
            }
        }
    };

    public GoogleDriveConnect(Activity activity) {
        this.activity = activity;
    }

    public void pickGoogleDrive(boolean changeAccount) {
        changeGoogleDriveAccountRequested = changeAccount;
        // The client is built once and reused, so the callbacks registered here run for every
        // later connect.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(onConnectionFailedListener)
                    .build();
        }

        // The dialog is shown right after connect(), and the connection callbacks dismiss it.
        googleApiClient.connect();
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait_), true, false);
    }

}
