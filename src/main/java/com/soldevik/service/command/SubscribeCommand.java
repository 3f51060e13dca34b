package com.soldevik.service.command;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.Date;
import java.util.TimeZone;

/**
 * Favourites or unfavourites a project. With a calendar id, the deadline of the project's current
 * phase is also put into that calendar, or taken out of it on unfavourite.
 */
public class SubscribeCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PROJECT_ALIAS = "com.soldevik.extra.PARAM_PROJECT_ALIAS";
    public static final String EXTRA_PARAM_SUBSCRIBE = "com.soldevik.extra.PARAM_SUBSCRIBE";
    public static final String EXTRA_PARAM_CALENDAR_ID = "com.soldevik.extra.PARAM_CALENDAR_ID";

    private String projectAlias;
    private boolean subscribe;
    private long calendarId;

    public SubscribeCommand(Context context, Intent intent) {
        super(context, intent);
        projectAlias = intent.getStringExtra(EXTRA_PARAM_PROJECT_ALIAS);
        subscribe = intent.getBooleanExtra(EXTRA_PARAM_SUBSCRIBE, false);
        // Absent when no calendar was chosen; the chooser's "don't add event" row gives 0.
        calendarId = intent.getLongExtra(EXTRA_PARAM_CALENDAR_ID, 0);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        try {
            postSubscription();
            // A canceled run leaves the cached project and the calendar as they were.
            checkCanceled();
            manager.updateProjectSubscription(projectAlias, subscribe);

            if (calendarId > 0) {
                updateCalendar(manager);
            }
        } finally {
            // Ends the pending state that SubscribeHelper marked on the project, on every outcome.
            manager.markSubscribingProject(projectAlias, DataManager.EMPTY_TAG);
        }
    }

    /**
     * The event is found again by calendar and description, which holds the project link; an
     * older event of the project is replaced, so there is at most one per calendar.
     */
    private void updateCalendar(DataManager manager) {
        ContentResolver resolver = getContext().getContentResolver();
        String link = getContext().getString(R.string.soldevik_project_link_, projectAlias);
        resolver.delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DESCRIPTION + " = ?",
                new String[] { String.valueOf(calendarId), link });

        Project project = manager.findProject(projectAlias);
        CurrentPhase currentPhase = project != null ? project.getCurrentPhase() : null;
        Date deadline = currentPhase != null ? currentPhase.getSubmissionDeadline() : null;
        if (subscribe && deadline != null) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, project.getName() + " - " + currentPhase.getName());
            values.put(CalendarContract.Events.DESCRIPTION, link);
            values.put(CalendarContract.Events.DTSTART, deadline.getTime());
            values.put(CalendarContract.Events.DTEND, deadline.getTime());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        }
    }

    private Response postSubscription() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return subscribe ? endPoint.postSubscription(projectAlias) : endPoint.deleteSubscription(projectAlias);
            }
        }.invokeNetworkRequest();
    }
}
