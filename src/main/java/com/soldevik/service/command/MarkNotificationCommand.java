/*
 * Marks one notification on the server as read or unread, then applies the same mark to the local
 * copy through the data manager. The code and flag come from the intent, and a missing flag means
 * false. The server call comes first, so if it fails or is canceled the local state is left
 * unchanged.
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
import com.soldevik.util.NotificationsLock;

/**
 * Service command for marking notification
 */
public class MarkNotificationCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_NOTIFICATION_CODE = "com.soldevik.extra.PARAM_NOTIFICATION_CODE";
    public static final String EXTRA_PARAM_ACTION_MARK_AS_READ = "com.soldevik.extra.PARAM_ACTION_MARK_AS_READ";

    private String notificationCode;
    private boolean markAsRead;

    public MarkNotificationCommand(Context context, Intent intent) {
        super(context, intent);
        notificationCode = intent.getStringExtra(EXTRA_PARAM_NOTIFICATION_CODE);
        markAsRead = intent.getBooleanExtra(EXTRA_PARAM_ACTION_MARK_AS_READ, false);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // The lock is held across both the network call and the local update, so other code
        // synchronizing on NotificationsLock waits until both are done and never sees one without
        // the other.
        synchronized (NotificationsLock.class) {
            checkCanceled();
            postNotification();

            SoldevikApplication.getInstance().getDataManager().markNotification(notificationCode, markAsRead);
        }
    }

    private Response postNotification() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.postNotification(notificationCode, markAsRead);
            }
        }.invokeNetworkRequest();
    }
}
