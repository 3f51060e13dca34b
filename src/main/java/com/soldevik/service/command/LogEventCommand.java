/*
 * Stores an incoming event locally and uploads unsent events to the endpoint in batches. The event
 * comes from the intent. onRun, holding a lock on the class, adds it and, if addEvent says so,
 * loops over unsent events newer than the sync time kept in ResultKeeper, posting each batch and
 * advancing that time. Old events are removed in a finally block whether or not the upload
 * succeeded.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Event;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;
import com.soldevik.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service command for add event to database and sending them
 */
public class LogEventCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_EVENT = "com.soldevik.extra.PARAM_EVENT";

    private Event event;

    private DataManager manager = SoldevikApplication.getInstance().getDataManager();

    /**
     * Serves both as the batch size passed to markAndGetNotSentEvents and as the unsent count at
     * which adding an event starts an upload.
     */
    private static final int THRESHOLD = 1000;

    public LogEventCommand(Context context, Intent intent) {
        super(context, intent);
        event = intent.getParcelableExtra(EXTRA_PARAM_EVENT);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Locking on the class object keeps two instances of this command from running this block
        // at once, so they never read and advance the sync time concurrently.
        synchronized (LogEventCommand.class) {
            long eventsSyncTime = ResultKeeper.getInstance().getEventsSyncTime();
            try {
                if (addEvent(event, eventsSyncTime)) {
                    while (manager.getNotSentEventsCount(eventsSyncTime) > 0) {
                        // Example: with a stored sync time T0, a batch is marked for the range T0
                        // to T1, the current time; after it is posted, T1 is saved, and the next
                        // count runs against T1.
                        long newEventsSyncTime = System.currentTimeMillis();

                        List<com.soldevik.dao.Event> events = manager.markAndGetNotSentEvents(eventsSyncTime, newEventsSyncTime, THRESHOLD);
                        logEvents(events);

                        eventsSyncTime = newEventsSyncTime;

                        ResultKeeper.getInstance().setEventsSyncTime(eventsSyncTime);
                    }
                }
            } finally {
                // Uses the latest saved sync time, so after a failed post it still holds the value
                // from before that batch.
                manager.removeOldEvents(eventsSyncTime);
            }
        }
    }

    /**
     * With an event, stores it and returns true only when unsent events reach THRESHOLD, e.g. 999
     * gives false and 1000 gives true; with a null event nothing is stored and it returns true, so
     * a run without an event flushes any backlog.
     */
    private boolean addEvent(Event event, long eventsSyncTime) {
        boolean needCheckAvailableEvents = true;

        if (event != null) {
            manager.addEvent(event);

            long availableEvents = manager.getNotSentEventsCount(eventsSyncTime);
            if (availableEvents < THRESHOLD) {
                needCheckAvailableEvents = false;
            }
        }

        return needCheckAvailableEvents;
    }

    private Response logEvents(List<com.soldevik.dao.Event> dbEvents) throws FailedTaskException, CanceledTaskException {
        try {
            ArrayList<Event> eventArrayList = new ArrayList<>(dbEvents.size());
            for (com.soldevik.dao.Event e: dbEvents) {
                eventArrayList.add(Utils.fillModel(Event.class, e));
            }
            return postLogEvents(eventArrayList);
        } catch (Exception e) {
            throw new FailedTaskException(e.getMessage(), e);
        }
    }

    private Response postLogEvents(final ArrayList<Event> events) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.postLogEvents(events);
            }
        }.invokeNetworkRequest();
    }

}
