/*
 * Shows the community submissions for one project phase as a list paged in blocks of ten rows.
 * ServiceHelper fetches the rows and returns a request id, kept in submissionsRequestId, where 0
 * means no request is pending. The result listener is registered only between onResume and
 * onPause; it clears that id and makes the loader reload. CommunitySubmissionLazyListLoader reads
 * shownPageCount * 10 rows from DataManager, so raising shownPageCount and calling
 * onContentChanged widens the list. When RestrictionHelper returns a message, the list is hidden
 * and no fetch is started.
 */
package com.soldevik.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.dao.Submission;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.CommunitySubmissionsCommand;
import com.soldevik.ui.adapter.CommunitySubmissionListAdapter;
import com.soldevik.ui.loader.SubmissionLazyListLoader;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;

import de.greenrobot.dao.query.LazyList;

public class CommunitySubmissionsFragment extends Fragment {

    private static final int LOADER_ID = 1;
    /**
     * These keys serve both the fragment arguments and the saved instance state.
     */
    private static final String PROJECT_ALIAS = "projectAlias";
    private static final String PHASE_CODE = "phaseCode";
    private static final String SUBMISSIONS_REQUEST_ID = "submissionsRequestId";
    private static final String UPDATED = "updated";
    private static final String SHOWN_PAGE_COUNT = "shownPageCount";
    private View dim;
    private BullView bullView;
    private ListView listView;
    private Project project;
    private DataManager manager;
    /**
     * Becomes true after a successful fetch. From then on, checkUpdates starts no new fetch and
     * onRequestMoreItems requests a single page at a time.
     */
    private boolean updated;
    private String phaseCode;
    /**
     * The number of ten-row pages the loader reads; updateAnimation also uses it to dim the screen
     * only while the first page loads.
     */
    public int shownPageCount;
    private TextView restrictionMessageTextView;
    /**
     * Holds 0 when no request is pending, otherwise the id of the single outstanding request.
     */
    private int submissionsRequestId;
    private ServiceHelper serviceHelper;
    private CommunitySubmissionListAdapter adapter;
    private LoaderManager.LoaderCallbacks<LazyList<Submission>> lazyListLoaderCallbacks = new LoaderManager.LoaderCallbacks<LazyList<Submission>>() {

        @Override
        public Loader<LazyList<Submission>> onCreateLoader(int id, Bundle args) {
            // The loader takes the page count current at creation; later changes reach it through
            // setPageCount.
            return new CommunitySubmissionLazyListLoader(getActivity(), shownPageCount, phaseCode);
        }

        @Override
        public void onLoadFinished(Loader<LazyList<Submission>> loader, LazyList<Submission> data) {
            adapter.setSubmissions(data);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<LazyList<Submission>> loader) {
        }
    };
    private CommunitySubmissionListAdapter.OnCommunitySubmissionListAdapterListener onCommunitySubmissionListAdapterListener = new CommunitySubmissionListAdapter.OnCommunitySubmissionListAdapterListener() {
        @Override
        public void onRequestMoreItems(String code, int position) {
            // Cancels any in-flight request so that only one fetch is outstanding at a time.
            if (submissionsRequestId != 0) {
                serviceHelper.cancelRequest(submissionsRequestId);
            }

            // Turns the requesting row's position into a page count: position 9 gives (9+1)/10+1 =
            // 2, and position 19 gives 20/10+1 = 3.
            shownPageCount = (position + 1) / 10 + 1;

            // After a success only the newest page is fetched; for 3 pages that is page index 2
            // with 10 rows. Otherwise all shown pages are fetched again from page 0 in one
            // request, here 30 rows.
            if (updated || shownPageCount == 0) {
                submissionsRequestId = serviceHelper.getCommunitySubmissions(phaseCode, shownPageCount - 1, 10, manager.getRevision());
            } else {
                submissionsRequestId = serviceHelper.getCommunitySubmissions(phaseCode, 0, shownPageCount * 10, manager.getRevision());
            }

            // Links the requesting row's code to the new request id in DataManager.
            manager.markLoadingCommunitySubmission(code, submissionsRequestId);
            CommunitySubmissionLazyListLoader loader = (CommunitySubmissionLazyListLoader) (Loader) getLoaderManager().getLoader(LOADER_ID);
            // Widens the loader to the new page count, and onContentChanged reloads it from local
            // data.
            loader.setPageCount(shownPageCount);
            loader.onContentChanged();
        }
    };
    private BaseServiceHelper.OnServiceResultListener onServiceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(Request request, int resultCode, Result result) {
            // The listener hears every command's result, so results of other commands are ignored
            // here.
            if (!request.forCommand(CommunitySubmissionsCommand.class)) return;

            // The id is cleared before updateAnimation so the dim overlay is hidden.
            submissionsRequestId = 0;
            updateAnimation();
            // 0 means success, -1 means failure
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                updated = true;
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);

                // The list is reloaded from local data after a failure as well.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            }
        }
    };

    public static CommunitySubmissionsFragment newInstance(String projectAlias, String phaseCode) {
        CommunitySubmissionsFragment fragment = new CommunitySubmissionsFragment();
        Bundle args = new Bundle();
        args.putString(PROJECT_ALIAS, projectAlias);
        args.putString(PHASE_CODE, phaseCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts with no request pending and no pages shown.
     */
    public CommunitySubmissionsFragment() {
        submissionsRequestId = 0;
        shownPageCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = SoldevikApplication.getInstance().getDataManager();
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();

        String projectAlias;
        // Saved state takes precedence over the arguments, which restores the paging state and any
        // pending request id.
        if (savedInstanceState != null) {
            submissionsRequestId = savedInstanceState.getInt(SUBMISSIONS_REQUEST_ID);
            updated = savedInstanceState.getBoolean(UPDATED);
            projectAlias = savedInstanceState.getString(PROJECT_ALIAS);
            phaseCode = savedInstanceState.getString(PHASE_CODE);
            shownPageCount = savedInstanceState.getInt(SHOWN_PAGE_COUNT);
        } else {
            projectAlias = getArguments().getString(PROJECT_ALIAS);
            phaseCode = getArguments().getString(PHASE_CODE);
        }
        project = manager.findProject(projectAlias);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community_submissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listViewPhaseSubmissions);
        dim = view.findViewById(R.id.dim);
        bullView = (BullView) view.findViewById(R.id.bullView);
        restrictionMessageTextView = (TextView) view.findViewById(R.id.textViewRestrictionMessage);
        FontHelper.setTypeface(getActivity(), restrictionMessageTextView, FontHelper.NORMAL);
        restrictionMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no submissions and gets its list from onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, lazyListLoaderCallbacks);

        adapter = new CommunitySubmissionListAdapter(getActivity(), null);
        adapter.setOnCommunitySubmissionListAdapterListener(onCommunitySubmissionListAdapterListener);
        listView.setAdapter(adapter);

        // A first fetch starts only when the project has no restriction.
        if (checkRestrictions()) {
            checkUpdates(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.addListener(onServiceResultListener);

        // A result may have arrived while the listener was removed during pause. If the request is
        // no longer pending, the id is cleared and the list reloads to show whatever was stored.
        if (submissionsRequestId != 0) {
            if (!serviceHelper.isPending(submissionsRequestId)) {
                submissionsRequestId = 0;
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            }
            updateAnimation();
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
        // Saves the alias of the current project, so a project set through setProject survives
        // recreation.
        outState.putString(PROJECT_ALIAS, project.getAlias());
        outState.putString(PHASE_CODE, phaseCode);
        outState.putInt(SHOWN_PAGE_COUNT, shownPageCount);
    }

    /**
     * Returns true when there is no restriction message. It also switches which view is visible,
     * using INVISIBLE so the hidden view keeps its layout space.
     */
    private boolean checkRestrictions() {
        String restrictionMessage = RestrictionHelper.getRestrictionMessage(getActivity(), project);
        boolean result;
        if (restrictionMessage != null) {
            restrictionMessageTextView.setText(Html.fromHtml(restrictionMessage));
            restrictionMessageTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            result = false;
        } else {
            restrictionMessageTextView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * With commit true, it resets paging and the success flag and cancels the pending request,
     * which forces a fresh first page.
     */
    private void checkUpdates(boolean commit) {
        if (commit) {
            updated = false;
            shownPageCount = 0;
            if (submissionsRequestId != 0) {
                serviceHelper.cancelRequest(submissionsRequestId);
                submissionsRequestId = 0;
            }
        }

        // Example: a new fragment has shownPageCount 0 and no request, so it asks for page 0 with
        // 10 rows, the count becomes 1, the loader reads 10 rows, and the dim overlay shows.
        if (submissionsRequestId == 0 && !updated) {
            submissionsRequestId = serviceHelper.getCommunitySubmissions(phaseCode, shownPageCount, 10, manager.getRevision());
            shownPageCount++;

            SubmissionLazyListLoader loader = (SubmissionLazyListLoader) (Loader) getLoaderManager().getLoader(LOADER_ID);
            loader.setPageCount(shownPageCount);
            loader.onContentChanged();
            updateAnimation();
        }

    }

    public void setProject(Project project) {
        this.project = project;
        // The phase comes from the project's current phase rather than from the arguments.
        phaseCode = project.getCurrentPhase().getCode();
        if (checkRestrictions()) {
            shownPageCount = 0;
            // restartLoader creates a new loader with the new phaseCode and page count 0;
            // checkUpdates then raises the count to 1 and starts the fetch.
            getLoaderManager().restartLoader(LOADER_ID, null, lazyListLoaderCallbacks);
            checkUpdates(true);
            // Scrolls back to the top of the list for the new project.
            listView.setSelectionAfterHeaderView();

        }
    }

    private void updateAnimation() {
        // Dims the screen only while the first page is loading; loads of later pages leave the
        // list usable.
        boolean animated = submissionsRequestId != 0 && shownPageCount == 1;
        bullView.setVisibility(animated ? View.VISIBLE : View.INVISIBLE);
        dim.setVisibility(animated ? View.VISIBLE : View.INVISIBLE);
    }

    private static class CommunitySubmissionLazyListLoader extends SubmissionLazyListLoader {

        private final String phaseCode;
        private final DataManager dataManager;

        public CommunitySubmissionLazyListLoader(Context context, int pageCount, String phaseCode) {
            super(context, pageCount);
            this.phaseCode = phaseCode;
            dataManager = SoldevikApplication.getInstance().getDataManager();
        }

        @Override
        public LazyList<Submission> loadInBackground() {
            // Reads pageCount * 10 rows, for example 30 rows for 3 pages, with pageCount held by
            // the superclass.
            return dataManager.getCommunitySubmissions(phaseCode, pageCount * 10);
        }
    }
}
