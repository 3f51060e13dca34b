/*
 * Refreshes the locally stored notification types and the user's subscriptions from the server. It
 * fetches the types, then the subscriptions, checking for cancellation before each request, and
 * only then replaces the local data through the data manager. A failure or cancel in either fetch
 * throws out of onRun before any local change.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.NotificationSubscription;
import com.soldevik.model.NotificationType;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.List;

public class NotificationTypesAndSubscriptionsCommand extends NetworkCommand<Parcelable> {

    public NotificationTypesAndSubscriptionsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();

        checkCanceled();
        // The types request runs first; if it fails, the subscriptions request is never sent.
        List<NotificationType> notificationTypes = getNotificationTypes();

        checkCanceled();
        // A cancel between the two fetches discards the types already downloaded.
        List<NotificationSubscription> notificationSubscriptions = getNotificationSubscriptions();

        // Local notification types are reset only after both fetches succeeded, so a failed or
        // canceled fetch leaves the stored ones as they were. Both lists are imported together.
        manager.resetNotificationTypes();
        manager.importNotificationTypesAndSubs(notificationTypes, notificationSubscriptions);
    }

    /**
     * Returns the endpoint's list as it comes, with no filtering; the same holds for the
     * subscriptions fetch below.
     */
    private List<NotificationType> getNotificationTypes() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<NotificationType>>() {
            @Override
            protected List<NotificationType> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getNotificationTypes();
            }
        }.invokeNetworkRequest();
    }

    private List<NotificationSubscription> getNotificationSubscriptions() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<NotificationSubscription>>() {
            @Override
            protected List<NotificationSubscription> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getNotificationSubscriptions();
            }
        }.invokeNetworkRequest();
    }
}
