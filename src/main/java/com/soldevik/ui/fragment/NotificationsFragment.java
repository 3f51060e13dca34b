/*
 * Shows the user's notifications in a pull-to-refresh list filled from the data manager, and
 * fetches new ones through the service helper. The fragment hears request results only between
 * addListener in onResume and removeListener in onPause. So it keeps the fetch request id across
 * recreation, and onResume asks the helper whether that request finished while no listener was
 * registered. Opening a notification, by a row tap or the adapter's own callback, marks it read
 * and not fresh and may replace the content frame with project details. Dismissing sends a dismiss
 * request and cancels the matching system notification. A delayed runnable clears the fresh flag
 * of the top item.
 */
package com.soldevik.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Notification;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DismissNotificationCommand;
import com.soldevik.service.command.MarkNotificationCommand;
import com.soldevik.service.command.NotificationsCommand;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.adapter.NotificationListAdapter;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

public class NotificationsFragment extends Fragment
    implements View.OnClickListener, AdapterView.OnItemClickListener,
    BaseServiceHelper.OnServiceResultListener, PullToRefreshBase.OnRefreshListener<ListView>,
    NotificationListAdapter.OnNotificationListener {

    //---------------------------------
    // Constants
    //---------------------------------
    private static final String TAG = NotificationsFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before clearFresh runs, counted from each resume and from each
     * successful fetch.
     */
    private static final int CLEAR_FRESH_DELAY = 1000;

    //---------------------------------
    // Private constants
    //---------------------------------
    private static final String
        NOTIFICATIONS_REQUEST_ID = "notificationsRequestId",
        NOTIFICATION_CODE = "notificationCode",
        PHASE_CODE = "phaseCode",
        NOTIFICATION_NAME = "notificationName";

    //---------------------------------
    // Members
    //---------------------------------
    private int notificationsRequestId = 0;

    private NotificationListAdapter adapter;

    private PullToRefreshListView listView;

    private DataManager manager;

    private ServiceHelper serviceHelper;

    private Handler handler = new Handler();

    /**
     * Set once a project details screen has been pushed and reset in onPause, so that only one
     * details screen opens per resume even if several clicks arrive before the fragment pauses.
     */
    private boolean notificationWasOpened;

    /**
     * Posted on the main-thread handler and removed in onPause; removeCallbacks drops every
     * pending post of this runnable, so no clearFresh runs while paused.
     */
    private Runnable clearFreshRunnable = new Runnable() {
        @Override
        public void run() {
            clearFresh();
        }
    };

    //---------------------------------
    // Factory methods
    //---------------------------------
    public static NotificationsFragment newInstance(int notificationsRequestId) {
        // Carries only the fetch request id; pass 0 when no fetch is running yet, which makes
        // onActivityCreated start one.
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle b = new Bundle();
        b.putInt(NOTIFICATIONS_REQUEST_ID, notificationsRequestId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Also carries a notification to open as soon as the fragment is created, for example when the
     * user came from a system notification.
     */
    public static NotificationsFragment newInstance(int notificationsRequestId,
            String notificationCode, String phaseCode, String notificationName) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle b = new Bundle();
        b.putInt(NOTIFICATIONS_REQUEST_ID, notificationsRequestId);
        b.putString(NOTIFICATION_CODE, notificationCode);
        b.putString(PHASE_CODE, phaseCode);
        b.putString(NOTIFICATION_NAME, notificationName);
        fragment.setArguments(b);
        return fragment;
    }

    //---------------------------------
    // Lifecycle
    //---------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helpers are fetched first because openProjectDetails below already sends requests
        // through serviceHelper.
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        manager = SoldevikApplication.getInstance().getDataManager();

        // On a first start the arguments supply the request id. If a notification code is present,
        // details open at once with read false and fresh true, so that notification is marked read
        // and not fresh and its system notification is cancelled.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            notificationsRequestId = args.getInt(NOTIFICATIONS_REQUEST_ID);
            if (args.containsKey(NOTIFICATION_CODE)) {
                String notificationCode = args.getString(NOTIFICATION_CODE);
                String phaseCode = args.getString(PHASE_CODE);
                String notificationName = args.getString(NOTIFICATION_NAME);
                openProjectDetails(notificationCode, phaseCode, notificationName, false, true);
            }

            LogEventHelper.logNotificationsOpen();
        } else {
            // After recreation only the saved request id is restored; the notification from the
            // arguments is not opened a second time.
            notificationsRequestId = savedInstanceState.getInt(NOTIFICATIONS_REQUEST_ID);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView tv = (TextView) view.findViewById(R.id.textViewNotifications);
        FontHelper.setTypeface(getActivity(), tv, Typeface.NORMAL);

        listView = (PullToRefreshListView) view.findViewById(R.id.listViewNotifications);
        listView.setScrollingWhileRefreshingEnabled(true);
        TextView emptyTextView = (TextView) view.findViewById(R.id.emptyView);
        FontHelper.setTypeface(getActivity(), emptyTextView, Typeface.NORMAL);
        listView.setEmptyView(emptyTextView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Logs a scroll event only when the last row is fully on screen. For example,
                // first 5 plus visible 5 equals total 10, and the last child's bottom equals the
                // list height.
                if (firstVisibleItem + visibleItemCount == totalItemCount){
                    View currentLast = view.getChildAt(visibleItemCount - 1);
                    if (currentLast != null && currentLast.getBottom() == view.getHeight()) {
                        LogEventHelper.logNotificationsScroll();
                    }
                }
            }
        });

        ImageView imageViewSettings = (ImageView) view.findViewById(R.id.imageViewSettings);
        imageViewSettings.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fetch starts here only on a first start whose arguments held no request id; the
        // spinner is shown until onServiceResult or onResume clears it.
        if (savedInstanceState == null) {
            if (notificationsRequestId == 0) {
                notificationsRequestId = serviceHelper.getNotifications(manager.getRevision());
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
        }

        // The adapter is rebuilt from the manager's stored notifications each time; its own saved
        // state is restored afterwards, and only after a recreation.
        adapter = new NotificationListAdapter(getActivity(), manager.getNotifications(),
                serviceHelper);
        adapter.setOnNotificationListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);

        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        serviceHelper.addListener(this);

        // A known id that the helper no longer reports as pending means the result came while
        // paused, so the result is handled here instead. The id is cleared, the pull indicator
        // stopped and the list reloaded. The cast requires the host activity to be MainActivity.
        if (notificationsRequestId != 0) {
            if (!serviceHelper.isPending(notificationsRequestId)) {
                notificationsRequestId = 0;
                listView.onRefreshComplete();
                requestData();
                ((MainActivity) getActivity()).updateNotificationsBadge();
            }
        }

        // The spinner stays only while a fetch is still in flight.
        getActivity().setProgressBarIndeterminateVisibility(notificationsRequestId != 0);

        handler.postDelayed(clearFreshRunnable, CLEAR_FRESH_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here until the next onResume results are not delivered to this fragment; onResume
        // makes up for a missed fetch result through isPending.
        serviceHelper.removeListener(this);

        handler.removeCallbacks(clearFreshRunnable);

        notificationWasOpened = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the id lets onResume check after recreation whether the fetch finished in the
        // meantime.
        outState.putInt(NOTIFICATIONS_REQUEST_ID, notificationsRequestId);

        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    //---------------------------------
    // Request
    //---------------------------------
    private void requestData() {
        // Sends no request; it only reloads the list from what the data manager already stores and
        // redraws it.
        adapter.setList(manager.getNotifications());
        adapter.notifyDataSetChanged();
    }

    //---------------------------------
    // Fresh
    //---------------------------------
    private void clearFresh() {
        // Only the first item is checked. If it is fresh, a mark request with false is sent, and
        // the list is reloaded when the MarkNotificationCommand result arrives. An empty list does
        // nothing.
        if (adapter.getCount() != 0) {
            Notification notif = (Notification) adapter.getItem(0);
            if (notif.getFresh()) {
                serviceHelper.markNotification(notif.getCode(), false);
            }
        }
    }

    //---------------------------------
    // Notifications
    //---------------------------------
    private void cancelNotification(String notificationCode) {
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The system notification id is the hash code of the notification code, so this cancels
        // only a notification posted under that same id.
        notificationManager.cancel(notificationCode.hashCode());
    }

    //---------------------------------
    // Service
    //---------------------------------
    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {

        // A fetch result clears the id and stops the pull indicator whatever the outcome. Success
        // reloads the list and reschedules clearFresh, removing any pending copy first so only one
        // stays queued. A result code that is neither success nor failure only clears this state.
        if (request.forCommand(NotificationsCommand.class)) {
            notificationsRequestId = 0;
            listView.onRefreshComplete();

            getActivity().setProgressBarIndeterminateVisibility(false);

            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                requestData();
                handler.removeCallbacks(clearFreshRunnable);
                handler.postDelayed(clearFreshRunnable, CLEAR_FRESH_DELAY);
            } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }

        } else if (request.forCommand(MarkNotificationCommand.class)) {
            // A successful mark reloads the list so read and fresh flags show their new values.
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                requestData();
            }
        } else if (request.forCommand(DismissNotificationCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                // The notification code is read back from the request's original intent extra,
                // only for the dismiss log event.
                String notificationCode = request.originalIntent.getStringExtra(
                        "com.soldevik.extra.PARAM_NOTIFICATION_CODE");
                LogEventHelper.logNotificationsDismiss(notificationCode);
            } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
            // The list is reloaded after a dismiss whatever the outcome, because onDismissClick
            // tagged the notification with the request id.
            requestData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions here are one ahead of the adapter's, so a tap at position 1 reads adapter item
        // 0.
        Notification n = (Notification) adapter.getItem(position - 1);
        openProjectDetails(n.getCode(), n.getPhaseCode(), n.getName(), n.getRead(), n.getFresh());
    }

    //---------------------------------
    // PullToRefreshBase.OnRefreshListener
    //---------------------------------
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshNotifications();
        LogEventHelper.logNotificationsRefresh();
    }

    //---------------------------------
    // OnNotificationListener
    //---------------------------------
    @Override
    public void onNotificationClick(View view, int position, long id) {
        // The adapter's own callback gives an adapter position directly, so no offset is applied.
        Notification n = (Notification) adapter.getItem(position);
        openProjectDetails(n.getCode(), n.getPhaseCode(), n.getName(), n.getRead(), n.getFresh());
    }

    @Override
    public void onDismissClick(String notificationCode) {
        // The dismiss request id is stored as the notification's tag in the manager before
        // redrawing, so the redrawn row's data carries the pending request.
        int requestId = serviceHelper.dismissNotification(notificationCode);
        manager.setNotificationTag(notificationCode, requestId);
        adapter.notifyDataSetChanged();
        cancelNotification(notificationCode);
    }

    //---------------------------------
    // Own
    //---------------------------------
    public void refreshNotifications() {
        // A pull starts a fetch only when none is in flight; otherwise the running fetch's result
        // ends the pull indicator. No spinner is shown for a pull.
        if (notificationsRequestId == 0) {
            notificationsRequestId = serviceHelper.getNotifications(manager.getRevision());
        }
    }

    public void openProjectDetails(String notificationCode, String phaseCode,
            String notificationName, boolean read, boolean fresh) {
        // An unread notification is marked read and its system notification cancelled. A fresh one
        // also gets a second request to clear the fresh flag, so one call can send two requests.
        if (!read) {
            serviceHelper.markNotification(notificationCode, true);
            cancelNotification(notificationCode);
        }
        if (fresh) {
            serviceHelper.markNotification(notificationCode, false);
        }
        // Details open only for a non-empty phase code, a notification that is not custom, and no
        // details opened since the last pause. Awarded notifications open the details with the
        // awards flag.
        if (!TextUtils.isEmpty(phaseCode) && !SoldevikHelper.isCustomNotification(notificationName) &&
                !notificationWasOpened) {
            boolean openAwards = SoldevikHelper.isAwardedNotification(notificationName);
            ProjectDetailsFragment fragment = ProjectDetailsFragment.newInstance(phaseCode,
                    openAwards);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // Added to the back stack so that Back returns to this list.
            transaction.addToBackStack(null).commit();
            notificationWasOpened = true;

            LogEventHelper.logNotificationsView(notificationCode);
        }
    }

    private void openSettings() {
        NotificationSettingsFragment fragment = NotificationSettingsFragment
                .newInstance();
        // Same replace-and-back-stack pattern as the project details screen.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null).commit();
    }

    //---------------------------------
    // OnClickListener
    //---------------------------------
    @Override
    public void onClick(View v) {
        // Only the settings image is registered with this listener; other ids are ignored.
        switch (v.getId()) {
        case R.id.imageViewSettings:
            openSettings();
            break;
        }
    }

}
