package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Notification;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.util.NotificationsLock;

import java.util.List;

/**
 * Fetches one page of the user's notifications and replaces the cached ones with it under the
 * given cache revision.
 */
public class NotificationsCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PAGE = "com.soldevik.extra.PARAM_PAGE";
    public static final String EXTRA_PARAM_PAGESIZE = "com.soldevik.extra.PARAM_PAGESIZE";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private int page;
    private int pageSize;
    private int revision;

    public NotificationsCommand(Context context, Intent intent) {
        super(context, intent);
        page = intent.getIntExtra(EXTRA_PARAM_PAGE, -1);
        pageSize = intent.getIntExtra(EXTRA_PARAM_PAGESIZE, -1);
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Shares NotificationsLock with MarkNotificationCommand, so a page fetched before a mark
        // reached the server can't replace the mark made after it.
        synchronized (NotificationsLock.class) {
            List<Notification> notifications = getNotifications();
            // A canceled run leaves the cached notifications as they were.
            checkCanceled();
            SoldevikApplication.getInstance().getDataManager().importNotifications(notifications, revision);
        }
    }

    private List<Notification> getNotifications() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<Notification>>() {
            @Override
            protected List<Notification> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getNotifications(page, pageSize);
            }
        }.invokeNetworkRequest();
    }
}
