/*
 * Dismisses one notification by deleting it on the server first and then from local data. If the
 * cancel check, the request or the local delete throws, the notification's tag is set back to 0
 * instead. Success is judged only by the absence of an exception; the Response is ignored.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

public class DismissNotificationCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_NOTIFICATION_CODE = "com.soldevik.extra.PARAM_NOTIFICATION_CODE";

    private String notificationCode;

    public DismissNotificationCommand(Context context, Intent intent) {
        super(context, intent);
        notificationCode = intent.getStringExtra(EXTRA_PARAM_NOTIFICATION_CODE);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        // Stays true until the local delete finishes, so any earlier exception leads to the tag
        // reset in finally.
        boolean markUnloading = true;
        try {
            // A command that is canceled before it starts sends no request.
            checkCanceled();
            deleteNotification();
            // The local record is removed only after the server call returns without throwing.
            manager.deleteNotification(notificationCode);
            markUnloading = false;
        } finally {
            if (markUnloading) {
                // Skipped on success, because by then the notification has been deleted locally.
                manager.setNotificationTag(notificationCode, 0);
            }
        }
    }

    private Response deleteNotification() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                return endPoint.deleteNotification(notificationCode);
            }
        }.invokeNetworkRequest();
    }
}
