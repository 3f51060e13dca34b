/*
 * Mutes or unmutes one notification type for the user. It posts the type code and mute flag to the
 * endpoint and, once that succeeds, records the same setting in the local data manager. Both
 * values come from the intent, and mute defaults to false when the extra is absent.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Service command for enabling/disabling a notification type for user
 */
public class NotificationTypeCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_NOTIFICATION_TYPE_CODE = "com.soldevik.extra.PARAM_NOTIFICATION_TYPE_CODE";
    public static final String EXTRA_PARAM_ACTION_MUTE = "com.soldevik.extra.PARAM_ACTION_MUTE";

    private String notificationTypeCode;
    private boolean mute;


    public NotificationTypeCommand(Context context, Intent intent) {
        super(context, intent);

        notificationTypeCode = intent.getStringExtra(EXTRA_PARAM_NOTIFICATION_TYPE_CODE);
        mute = intent.getBooleanExtra(EXTRA_PARAM_ACTION_MUTE, false);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Checking before the request lets a canceled command skip both the server call and the
        // local change; no check follows the post, so a successful post goes straight on to the
        // local update.
        checkCanceled();
        postNotificationType();
        SoldevikApplication.getInstance().getDataManager().muteNotificationType(notificationTypeCode, mute);
    }

    private Response postNotificationType() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.postNotificationType(notificationTypeCode, mute);
            }
        }.invokeNetworkRequest();
    }
}
