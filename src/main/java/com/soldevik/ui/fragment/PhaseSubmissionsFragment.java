/*
 * Shows the logged-in user's submissions for one phase, drawn from the data manager and refreshed
 * by a phase submissions request through the service helper. Without a login, a message with a
 * clickable link replaces the list. The request id, an updated flag and the phase code survive
 * recreation; the updated flag stops further fetches after one success, until setPhaseCode forces
 * a new one. While a request is pending, a BullView and a dim overlay are shown. The result
 * listener is registered only between onResume and onPause, so onResume checks whether the request
 * finished meanwhile.
 */
package com.soldevik.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Submission;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.PhaseSubmissionsCommand;
import com.soldevik.ui.adapter.PhaseSubmissionListAdapter;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;

import java.util.List;

public class PhaseSubmissionsFragment extends Fragment {

    //---------------------------------
    // Private constants
    //---------------------------------
    private static final String PHASE_CODE = "phaseCode";
    private static final String SUBMISSIONS_REQUEST_ID = "submissionsRequestId";
    private static final String UPDATED = "updated";

    //---------------------------------
    // Members
    //---------------------------------
    private int submissionsRequestId = 0;

    /**
     * True after a successful fetch; unforced calls to checkUpdates then send nothing.
     */
    private boolean updated;

    private PhaseSubmissionListAdapter adapter;

    private DataManager manager;

    private ListView listView;

    private View emptyView;

    private View dim;

    private BullView bullView;

    private TextView loginMessageTextView;

    private ServiceHelper serviceHelper;

    private String phaseCode;

    //---------------------------------
    // Factory methods
    //---------------------------------
    public static PhaseSubmissionsFragment newInstance(String phaseCode) {
        PhaseSubmissionsFragment fragment = new PhaseSubmissionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PHASE_CODE, phaseCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    //---------------------------------
    // Lifecycle
    //---------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments for the phase code, since setPhaseCode
        // may have changed it after creation.
        if (savedInstanceState != null) {
            submissionsRequestId = savedInstanceState.getInt(SUBMISSIONS_REQUEST_ID);
            updated = savedInstanceState.getBoolean(UPDATED);
            phaseCode = savedInstanceState.getString(PHASE_CODE);
        } else {
            phaseCode = getArguments().getString(PHASE_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phase_submissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.listViewPhaseSubmissions);
        emptyView = view.findViewById(R.id.imageViewEmptyView);
        listView.setEmptyView(emptyView);

        dim = view.findViewById(R.id.dim);
        bullView = (BullView) view.findViewById(R.id.bullView);

        loginMessageTextView = (TextView) view.findViewById(R.id.textViewLoginMessage);
        FontHelper.setTypeface(getActivity(), loginMessageTextView, Typeface.NORMAL);
        // The login message is built from an HTML string resource with one format argument;
        // LinkMovementMethod makes its links clickable.
        loginMessageTextView.setText(Html.fromHtml(
                getString(R.string.to_see_your_submissions___login, "com.soldevik")));
        loginMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helpers are first set here, so updateList, checkUpdates and setPhaseCode need this
        // method to have run.
        manager = SoldevikApplication.getInstance().getDataManager();
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();

        // Stored data is shown first, then a fetch is sent if one is still needed.
        updateList();
        checkUpdates(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.addListener(onServiceResultListener);
        if (submissionsRequestId != 0) {
            // A request no longer pending finished while the listener was removed, so the id is
            // cleared and the stored data shown.
            if (!serviceHelper.isPending(submissionsRequestId)) {
                submissionsRequestId = 0;
                updateList();
            }
            // Runs whether or not the request finished, so the overlay matches the request state
            // after resume.
            updateAnimation();
        }

        // Covers a login made while paused: a still-visible login message with a now logged-in
        // user shows the list and tries a fetch.
        if (loginMessageTextView.getVisibility() == View.VISIBLE &&
                AuthManager.getInstance().isLoggedIn()) {
            updateList();
            checkUpdates(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.removeListener(onServiceResultListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SUBMISSIONS_REQUEST_ID, submissionsRequestId);
        outState.putBoolean(UPDATED, updated);
        outState.putString(PHASE_CODE, phaseCode);
    }

    //---------------------------------
    // Listeners
    //---------------------------------
    private BaseServiceHelper.OnServiceResultListener onServiceResultListener =
            new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(Request request, int resultCode,
                Result result) {
            // Clears the id and hides the overlay whatever the outcome; only success sets updated
            // and reloads the list.
            if (request.forCommand(PhaseSubmissionsCommand.class)) {
                submissionsRequestId = 0;
                updateAnimation();

                if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                    updated = true;
                    updateList();
                } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                    Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                }
            }
        }
    };

    //---------------------------------
    // Requests
    //---------------------------------
    private void checkUpdates(boolean force) {
        // A forced check clears updated and cancels a running request, so a fetch for the current
        // phase can start.
        if (force) {
            updated = false;
            if (submissionsRequestId != 0) {
                serviceHelper.cancelRequest(submissionsRequestId);
                submissionsRequestId = 0;
            }
        }

        // Sends a request only when none is running, none has succeeded yet and the user is logged
        // in. For example, a call with false after a success does nothing.
        if (submissionsRequestId == 0 && !updated &&
                AuthManager.getInstance().isLoggedIn()) {
            submissionsRequestId = serviceHelper.getPhaseSubmissions(phaseCode,
                    manager.getRevision());
            updateAnimation();
        }
    }

    //---------------------------------
    // List
    //---------------------------------
    private void updateList() {
        // Logged out: the list and its empty view are hidden behind the login message.
        if (!AuthManager.getInstance().isLoggedIn()) {
            loginMessageTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            loginMessageTextView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            List<Submission> submissions = manager.getPhaseSubmissions(phaseCode);
            // The adapter is created on the first logged-in update only and reused afterwards,
            // also by a list view made again when the views come back.
            if (adapter == null) {
                adapter = new PhaseSubmissionListAdapter(getActivity(), submissions);
            } else {
                adapter.setSubmissions(submissions);
                adapter.notifyDataSetChanged();
            }
            // The adapter is attached only when this list view is not already showing it, for
            // example a new list view after the views were recreated.
            if (listView.getAdapter() != adapter) {
                listView.setAdapter(adapter);
            }
        }
    }

    //---------------------------------
    // Accessors
    //---------------------------------
    public void setPhaseCode(String phaseCode) {
        // Shows the stored data for the new phase at once, then forces a fresh request for it.
        this.phaseCode = phaseCode;
        updateList();
        checkUpdates(true);
    }

    //---------------------------------
    // Utils
    //---------------------------------
    private void updateAnimation() {
        // The overlay is visible exactly while a request id is set; the empty view is hidden
        // during loading and is not shown again here.
        boolean rot = submissionsRequestId != 0;

        bullView.setVisibility(rot ? View.VISIBLE : View.INVISIBLE);
        dim.setVisibility(rot ? View.VISIBLE : View.INVISIBLE);

        if (rot) {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

}
