package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.io.IOException;

/**
 * Gets the device's push registration id and enables push for the logged-in user on the server.
 */
public class RegisterGCMCommand extends NetworkCommand<Parcelable> {

    /**
     * Project number of the push sender; a placeholder like the other service keys.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public RegisterGCMCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        String regId;
        try {
            regId = InstanceID.getInstance(getContext()).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            throw new FailedTaskException(e.getMessage(), e);
        }
        checkCanceled();
        // Stored before the server call, so logout can unregister it even if enabling fails.
        AuthManager.getInstance().setRegistrationId(regId);

        postPushNotificationsRegistration(regId);
        AuthManager.getInstance().setRegistrationIdEnabled(true);
    }

    private Response postPushNotificationsRegistration(final String regId) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.postPushNotificationsRegistration(regId, true);
            }
        }.invokeNetworkRequest();
    }
}
