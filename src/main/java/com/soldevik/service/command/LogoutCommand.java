/*
 * Logs the user out. It first asks the endpoint to disable push notifications for the stored
 * registration ID, ignoring any failure or cancellation. It then clears the alias and token, the
 * user data, the registration flag, the calendar account and the data manager's cache, and finally
 * cancels every notification the app has shown. The local clean-up runs whether or not the server
 * call succeeded.
 */
package com.soldevik.service.command;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Service command for logout a user
 */
public class LogoutCommand extends NetworkCommand<Parcelable> {

    public LogoutCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        try {
            String regId = AuthManager.getInstance().getRegistrationId();
            // Sent before resetAliasAndToken, while the stored login is still in place; a
            // CanceledTaskException here is swallowed too and no cancel check follows, so the
            // local clean-up still runs.
            postPushNotificationsRegistration(regId, false);
        } catch (FailedTaskException | CanceledTaskException e) {
            // errors while unregistering the registration ID do not stop the logout
        }

        AuthManager.getInstance().resetAliasAndToken();
        AuthManager.getInstance().resetUserData();
        AuthManager.getInstance().setRegistrationIdEnabled(false);
        AuthManager.getInstance().setCalendarAccount(null);
        SoldevikApplication.getInstance().getDataManager().clearCache();

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not just those of one type.
        notificationManager.cancelAll();
    }

    private Response postPushNotificationsRegistration(final String regId, final boolean enabled) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.postPushNotificationsRegistration(regId, enabled);
            }
        }.invokeNetworkRequest();
    }

}
