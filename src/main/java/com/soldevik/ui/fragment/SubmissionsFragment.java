/*
 * Shows the user's submissions in a pull-to-refresh expandable list, one group per SubmissionMode,
 * and keeps each group's local data in step with the server. Each group has a loader (id = group
 * position) that reads the locally stored submissions for that mode, a page at a time, ten per
 * page. It also has a GroupInfo holding its shown page count, its in-flight request id and whether
 * its data has been fetched from the server. Expanding a group, asking for more items, or pulling
 * to refresh sends requests through the shared ServiceHelper. onServiceResult clears the request
 * ids and makes the loaders reload. updateSpinnerState then drives either the pull-to-refresh
 * indicator or the activity's progress spinner. Which groups are expanded is saved to
 * SharedPreferences on pause and reapplied on a fresh start.
 */
package com.soldevik.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Submission;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DeleteRestoreSubmissionCommand;
import com.soldevik.service.command.UserSubmissionsCommand;
import com.soldevik.type.SubmissionMode;
import com.soldevik.ui.adapter.SubmissionListAdapter;
import com.soldevik.ui.fragment.viewless.AssetDownloaderFragment;
import com.soldevik.ui.loader.SubmissionLazyListLoader;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.PinnedGroupItemHelper;
import com.soldevik.util.Utils;

import de.greenrobot.dao.query.LazyList;

import java.io.Serializable;
import java.util.HashMap;

public class SubmissionsFragment extends Fragment implements
LoaderManager.LoaderCallbacks<LazyList<Submission>>, BaseServiceHelper.OnServiceResultListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, SubmissionListAdapter.OnSubmissionAdapterListener {

    private static final String           TAG                 = "MySubmissionsFragment";

    /**
     * The order of this array fixes each group's position, its loader id, its GroupInfo key and
     * the preference key used for its expanded flag, so all four stay aligned only while that
     * order holds.
     */
    private static final SubmissionMode[] MODES               = SubmissionMode.values();

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String           GROUP_INFO_MAP      = "group_info_map";
    private static final String           REFRESH_IN_PROGRESS = "refreshInProgress";

    public static SubmissionsFragment newInstance() {
        return new SubmissionsFragment();
    }

    private DataManager                      manager;
    private SharedPreferences                pref;
    private ServiceHelper                    serviceHelper;
    private PullToRefreshExpandableListView  listView;
    private SubmissionListAdapter            adapter;
    private View                             pinnedGroupView;

    /**
     * Keys run from 0 to MODES.length - 1. The map must survive onSaveInstanceState as a
     * Serializable, and SparseArray is not Serializable, so a HashMap is used.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, GroupInfo>      groupInfoMap        = new HashMap<Integer, GroupInfo>();
    /**
     * True from a pull-to-refresh until every group's request has finished. While it is set,
     * updateSpinnerState ends the list's refresh animation instead of toggling the activity
     * spinner.
     */
    private boolean                          refreshInProgress;
    /**
     * Starts true on each new instance. Cleared after the first onActivityCreated, so a view
     * rebuilt on the same instance (for example when coming back from the back stack) does not
     * reapply the saved expanded groups.
     */
    private boolean                          firstStart          = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the whole per-group state comes back from the bundle, including request
        // ids. onResume later drops any ids whose requests are no longer pending.
        if (savedInstanceState != null) {
            this.groupInfoMap = (HashMap<Integer, GroupInfo>) savedInstanceState.getSerializable(GROUP_INFO_MAP);
            this.refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
        } else {
            // Fresh start: one GroupInfo per mode, with no pages shown, no request and a stale
            // cache.
            for (int i = 0; i < MODES.length; i++) {
                this.groupInfoMap.put(i, new GroupInfo(i, "all", MODES[i]));
            }

            LogEventHelper.logSubmissionsOpen();
        }

        // Each requestId that GroupInfo stores comes from this helper, and onServiceResult matches
        // results to groups through it.
        this.serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_submissions, container, false);

        this.listView = (PullToRefreshExpandableListView) v.findViewById(R.id.listViewMySubmissions);
        this.listView.setScrollingWhileRefreshingEnabled(true);

        // The pinned header is built with the list as its layout parent, so its layout params
        // match list rows. It is then added to the list's container so it can sit over the list.
        this.pinnedGroupView = inflater.inflate(R.layout.project_list_pinned_group, this.listView.getRefreshableView(), false);
        TextView textViewGroup = (TextView) this.pinnedGroupView.findViewById(R.id.textViewGroup);
        FontHelper.setTypeface(getActivity(), textViewGroup, FontHelper.NORMAL);

        ((ViewGroup) this.listView.getRefreshableView().getParent()).addView(this.pinnedGroupView);

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Utils.setGroupIndicatorToRight(this.listView.getRefreshableView(), R.drawable.ic_group);
        // The adapter gets the full MODES array and so has one group per mode, in the same order
        // as the loaders and GroupInfo entries.
        this.adapter = new SubmissionListAdapter(getActivity(), MODES, this.serviceHelper);
        this.adapter.setOnSubmissionAdapterListener(this);
        this.listView.setOnRefreshListener(this);
        this.listView.getRefreshableView().setAdapter(this.adapter);
        this.listView.getRefreshableView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                GroupInfo info = SubmissionsFragment.this.groupInfoMap.get(groupPosition);
                // First expansion of a group (no pages shown, no request running): fetch page 0
                // from the server, raise the page count to 1, and make the loader reload so the
                // cached first ten rows appear while the request runs.
                if (info.shownPageCount == 0 && info.requestId == 0) {
                    info.requestId = SubmissionsFragment.this.serviceHelper.getUserSubmissions(info.name, info.mode, info.shownPageCount, 10, 1, SubmissionsFragment.this.manager.getRevision());
                    getActivity().setProgressBarIndeterminateVisibility(true);

                    // The loader reads pageCount * 10 rows, so it must be given the new count
                    // before onContentChanged. Otherwise it reloads with its old size.
                    info.shownPageCount++;
                    ((SubmissionLazyListLoader) (Loader) getLoaderManager().getLoader(info.ID)).setPageCount(info.shownPageCount);
                    getLoaderManager().getLoader(info.ID).onContentChanged();
                } else if (!info.cacheUpdated && info.requestId == 0 && info.shownPageCount == 1) {
                    // Re-expansion with one page shown but no successful server fetch yet: request
                    // page 0 again. The page count stays as it is.
                    info.requestId = SubmissionsFragment.this.serviceHelper.getUserSubmissions(info.name, info.mode, info.shownPageCount - 1, 10, 1, SubmissionsFragment.this.manager.getRevision());
                    getActivity().setProgressBarIndeterminateVisibility(true);
                }
                LogEventHelper.logSubmissionsExpand(getActivity().getString(info.mode.getDisplayNameId()));
            }
        });
        this.listView.getRefreshableView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                GroupInfo info = SubmissionsFragment.this.groupInfoMap.get(groupPosition);
                LogEventHelper.logSubmissionsCollapse(getActivity().getString(info.mode.getDisplayNameId()));
            }
        });
        this.listView.getRefreshableView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Tapping a child toggles its inline detail area instead of opening a new screen.
                // Whether the detail was visible before the tap decides both the new visibility
                // and the arrow icon.
                View expandableContent = v.findViewById(R.id.expandableContent);
                boolean isCollapse = expandableContent.getVisibility() == View.VISIBLE;
                expandableContent.setVisibility(isCollapse ? View.GONE : View.VISIBLE);

                ImageView imageViewArrow = (ImageView) v.findViewById(R.id.imageViewArrow);
                imageViewArrow.setImageResource(isCollapse ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);

                // The row's submission code is read from a view tag that the adapter is expected
                // to set. It is only used for logging.
                String submissionCode = (String) v.getTag(R.id.key_code);
                if (isCollapse) {
                    // The adapter is told which item id is open or closed, presumably so it can
                    // keep that state as rows are recycled.
                    adapter.onCloseItem(id);
                    LogEventHelper.logSubmissionsCollapseSubmission(submissionCode);
                } else {
                    adapter.onOpenItem(id);
                    LogEventHelper.logSubmissionsExpandSubmission(submissionCode);
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        // The pinned-group behavior is set up only after the adapter is attached, because the
        // helper is given both the list and the adapter.
        PinnedGroupItemHelper.addPinnedGroups(this.listView.getRefreshableView(), this.adapter, this.pinnedGroupView);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SoldevikApplication app = SoldevikApplication.getInstance();
        // The data manager is set here, after onViewCreated. The expand listener calls
        // manager.getRevision(), so groups must not be expanded before this point.
        this.manager = app.getDataManager();
        this.pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no saved preference, the first mode's group defaults to expanded. The other groups
        // default to collapsed at 216.
        if (!this.pref.contains(MODES[0].getValue())) {
            SharedPreferences.Editor edit = this.pref.edit();
            edit.putBoolean(MODES[0].getValue(), true);
            edit.commit();
        }

        // Every loader must exist before the groups are expanded below. expandGroup calls the
        // expand listener, which fetches the loader by id and would get null otherwise.
        for (int i = 0; i < MODES.length; i++) {
            getLoaderManager().initLoader(i, null, this);
        }

        // Saved expanded flags are applied only when the fragment is not being restored from a
        // bundle and this instance has not already done so.
        if (savedInstanceState == null && firstStart) {
            for (int i = 0; i < MODES.length; i++) {
                boolean isExpand = this.pref.getBoolean(MODES[i].getValue(), false);
                if (isExpand) {
                    this.listView.getRefreshableView().expandGroup(i, false);
                }
            }
        }

        firstStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.serviceHelper.addListener(this);

        // Results that arrived while paused were missed because the listener was removed. A
        // request id that is no longer pending is therefore cleared, so the group is not treated
        // as busy forever.
        for (int i = 0; i < MODES.length; i++) {
            GroupInfo info = this.groupInfoMap.get(i);
            if (info.requestId != 0 && !this.serviceHelper.isPending(info.requestId)) {
                info.requestId = 0;
            }
        }
        updateSpinnerState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here until onResume, service results are not delivered to this fragment.
        this.serviceHelper.removeListener(this);

        SharedPreferences.Editor edit = this.pref.edit();
        // The expanded flag of each group is written under its mode's value, which is the same key
        // read in onActivityCreated.
        for (int i = 0; i < MODES.length; i++) {
            edit.putBoolean(MODES[i].getValue(), this.listView.getRefreshableView().isGroupExpanded(i));
        }
        edit.commit();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both the GroupInfo map and the refresh flag are saved, so that an in-flight refresh can
        // still finish its indicator after recreation.
        outState.putSerializable(GROUP_INFO_MAP, this.groupInfoMap);
        outState.putBoolean(REFRESH_IN_PROGRESS, this.refreshInProgress);
    }

    @Override
    public void onRequestMoreItems(String submissionCode, int groupPosition, int childPosition) {
        GroupInfo info = this.groupInfoMap.get(groupPosition);
        // Only one request per group is kept: any running one is cancelled before it is replaced.
        if (info.requestId != 0) {
            this.serviceHelper.cancelRequest(info.requestId);
        }

        // Pages of ten are needed to cover the requested child plus one more page. Example:
        // childPosition 9 gives 10 / 10 + 1 = 2 pages, and childPosition 19 gives 3.
        info.shownPageCount = (childPosition + 1) / 10 + 1;

        // If the group already has fresh server data, only the newest page is fetched: index
        // shownPageCount - 1, size 10. Otherwise everything shown is fetched in one request, e.g.
        // index 0 with size 20 for two pages.
        if (info.cacheUpdated || info.shownPageCount == 0) {
            info.requestId = this.serviceHelper.getUserSubmissions(info.name, info.mode, info.shownPageCount - 1, 10, 1, this.manager.getRevision());
        } else {
            info.requestId = this.serviceHelper.getUserSubmissions(info.name, info.mode, 0, info.shownPageCount * 10, 1, this.manager.getRevision());
        }

        getActivity().setProgressBarIndeterminateVisibility(true);

        // The submission is tagged with the request id, so the data layer can tell that this row
        // is waiting on that request.
        this.manager.markLoadingUserSubmission(submissionCode, info.requestId);

        ((SubmissionLazyListLoader) (Loader) getLoaderManager().getLoader(info.ID)).setPageCount(info.shownPageCount);
        getLoaderManager().getLoader(info.ID).onContentChanged();

        LogEventHelper.logSubmissionsLoadMore(getActivity().getString(info.mode.getDisplayNameId()));
    }

    @Override
    public void onDeleteRestoreSubmission(String submissionCode, String cIDN, boolean isDeleted) {
        // The flag gives the item's current state. A deleted submission is restored and any other
        // is deleted, and the request id is kept to tag the item as pending.
        int requestId = isDeleted
                ? this.serviceHelper.restoreSubmission(submissionCode)
                : this.serviceHelper.deleteSubmission(submissionCode);
        this.manager.markRestoringDeletingSubmission(submissionCode, requestId);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onEditSubmission(String submissionCode, String cIDN, boolean isMobileSupported) {
        if (!isMobileSupported) {
            Toast.makeText(getActivity(), R.string.this_feature_is_currently_not_available_, Toast.LENGTH_LONG).show();
        } else {
            ProjectDetailsFragment pdf = ProjectDetailsFragment.newInstance(submissionCode, cIDN);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Editing replaces the main content frame and is pushed onto the back stack, so Back
            // returns to this list.
            ft.replace(R.id.content_frame, pdf);
            ft.addToBackStack(null).commit();

            LogEventHelper.logSubmissionsEdit(submissionCode);
        }
    }

    @Override
    public void onTapAsset(String url) {
        AssetDownloaderFragment.show(url, getChildFragmentManager());
    }

    @Override
    public Loader<LazyList<Submission>> onCreateLoader(final int id, final Bundle args) {
        // The loader is created with the group's current page count, so a loader rebuilt after
        // recreation still shows as many rows as before.
        final GroupInfo info = this.groupInfoMap.get(id);
        String s = "onCreateLoader | id " + id + " | info.shownPageCount " + info.shownPageCount;
        return new UserSubmissionLazyListLoader(getActivity(), info.mode, info.shownPageCount);
    }

    @Override
    public void onLoadFinished(final Loader<LazyList<Submission>> loader, final LazyList<Submission> data) {
        String s = "onLoadFinished | id " + loader.getId() + " | data.isClosed() " + data.isClosed()
                + " | data.isLoadedCompletely() " + data.isLoadedCompletely() + " | count " + data.size();

        // The loader id equals the group position, so the loaded list goes straight into that
        // group.
        this.adapter.setChildren(loader.getId(), data);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(final Loader<LazyList<Submission>> loader) {
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // Refresh marks every group stale and re-fetches everything it shows in one request. For
        // example, a group showing 3 pages asks for 30 items from offset 0, and a group never
        // opened asks for 0.
        for (int i = 0; i < this.groupInfoMap.size(); i++) {
            GroupInfo info = this.groupInfoMap.get(i);
            info.cacheUpdated = false;

            if (info.requestId != 0) {
                this.serviceHelper.cancelRequest(info.requestId);
            }

            info.requestId = this.serviceHelper.getUserSubmissions(info.name, info.mode, 0, info.shownPageCount * 10, 1, this.manager.getRevision());
        }
        // The flag makes updateSpinnerState wait for all these requests before ending the
        // pull-to-refresh animation.
        this.refreshInProgress = true;

        LogEventHelper.logSubmissionsRefresh();
    }

    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {
        if (request.forCommand(UserSubmissionsCommand.class)) {
            UserSubmissionsCommand.Data data = (UserSubmissionsCommand.Data) request.clientData;
            // The result is matched to its group by the mode carried in the request's client data.
            // Every mode has an entry, so the lookup finds one.
            GroupInfo groupInfo = getGroupInfo(data.mode);

            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                // Success marks the group's server data as current and frees its request slot,
                // then reloads its rows from local storage.
                groupInfo.cacheUpdated = true;
                groupInfo.requestId = 0;

                getLoaderManager().getLoader(groupInfo.ID).onContentChanged();

                // When the server says other groups changed too, every group is marked stale and
                // re-requested. This includes the group that just succeeded, which is why its
                // cacheUpdated goes back to false.
                if (data.otherGroupsAffected) {
                    for (int i = 0; i < this.groupInfoMap.size(); i++) {
                        GroupInfo info = this.groupInfoMap.get(i);
                        info.cacheUpdated = false;

                        if (info.requestId != 0) {
                            this.serviceHelper.cancelRequest(info.requestId);
                        }

                        info.requestId = this.serviceHelper.getUserSubmissions(info.name, info.mode, 0, info.shownPageCount * 10, 1, this.manager.getRevision());
                    }

                    // During a pull-to-refresh the list already shows its own indicator, so the
                    // activity spinner is not shown as well.
                    if (!this.refreshInProgress) {
                        getActivity().setProgressBarIndeterminateVisibility(true);
                    }
                }
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                // On failure the group is marked stale, so a later expand or "more items" call
                // fetches it in full again. Its rows are reloaded from whatever is stored locally.
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                groupInfo.requestId = 0;
                groupInfo.cacheUpdated = false;

                getLoaderManager().getLoader(groupInfo.ID).onContentChanged();
            } else if (AbstractCommand.RESULT_PROGRESS == resultCode) {
                getLoaderManager().getLoader(groupInfo.ID).onContentChanged();
            }

            // Runs after each submissions result, so the spinner or refresh indicator stops once
            // the last outstanding request clears.
            updateSpinnerState();
        } else if (request.forCommand(DeleteRestoreSubmissionCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                this.adapter.notifyDataSetChanged();

                // Whether the request was a delete or a restore is read back from the request's
                // original intent, to choose the log event.
                boolean isDeleted = request.originalIntent.getBooleanExtra("com.soldevik.extra.PARAM_DELETE", false);
                String submissionCode = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_SUBMISSION_CODE");
                if (isDeleted) {
                    LogEventHelper.logSubmissionsDelete(submissionCode);
                } else {
                    LogEventHelper.logSubmissionsUndelete(submissionCode);
                }
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                // The adapter is refreshed on failure as well, so the row no longer shows its
                // pending state.
                this.adapter.notifyDataSetChanged();
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
        }
    }

    /**
     * Scans the keys 0..size-1 and returns the first GroupInfo for the mode, or null if there is
     * none.
     */
    private GroupInfo getGroupInfo(SubmissionMode mode) {
        for (int i = 0; i < this.groupInfoMap.size(); i++) {
            if (mode == this.groupInfoMap.get(i).mode) {
                return this.groupInfoMap.get(i);
            }
        }
        return null;
    }

    private void updateSpinnerState() {
        // During a refresh, nothing happens until no group has a request id. The pull-to-refresh
        // is then completed and the flag cleared.
        if (this.refreshInProgress) {
            for (int i = 0; i < this.groupInfoMap.size(); i++) {
                if (this.groupInfoMap.get(i).requestId != 0) {
                    return;
                }
            }

            this.listView.onRefreshComplete();
            this.refreshInProgress = false;
        } else {
            // Outside a refresh, the activity spinner is shown while any group has a request
            // running and hidden once none has.
            for (int i = 0; i < this.groupInfoMap.size(); i++) {
                if (this.groupInfoMap.get(i).requestId != 0) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    return;
                }
            }

            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Being static, this loader holds no reference to the fragment. Its row limit is the inherited
     * pageCount, which the fragment changes with setPageCount before asking for a reload.
     */
    private static class UserSubmissionLazyListLoader extends SubmissionLazyListLoader {

        private final SubmissionMode mode;
        private final DataManager    dataManager;

        public UserSubmissionLazyListLoader(final Context context, final SubmissionMode mode, final int pageCount) {
            super(context, pageCount);
            this.mode = mode;
            this.dataManager = SoldevikApplication.getInstance().getDataManager();
        }

        @Override
        public LazyList<Submission> loadInBackground() {
            // Reads pageCount * 10 locally stored submissions for this mode. Example: pageCount 2
            // reads up to 20, and pageCount 0 reads none.
            return this.dataManager.getUserSubmissions(this.mode, this.pageCount * 10);
        }
    }

    /** Cohesive set of info related closely to a Loader used for a group view */
    private static class GroupInfo implements Serializable {
        private static final long          serialVersionUID = 1L;

        /**
         * Equals the group position, the loader id and the map key.
         */
        public final int                   ID;
        public final String                name;
        public final SubmissionMode        mode;
        /**
         * Number of pages of ten that the group shows. 0 means the group has not been opened yet.
         */
        public int                         shownPageCount   = 0;
        /**
         * Id of the group's running service request. 0 means no request, and every check in the
         * fragment uses this sentinel.
         */
        public int                         requestId        = 0;
        /**
         * True only after a successful server fetch. It is reset by refresh, by a failure and by a
         * result that affects other groups.
         */
        public boolean                     cacheUpdated     = false;

        public GroupInfo(int ID, String name, SubmissionMode mode) {
            super();
            this.ID = ID;
            this.name = name;
            this.mode = mode;
        }
    }

    /**
     * Slides a view in or out by animating its RelativeLayout bottom margin between 0 and minus
     * its height. The view must have RelativeLayout params, otherwise the cast throws.
     */
    public static class ExpandAnimation extends Animation {

        private View                      mAnimatedView;
        private RelativeLayout.LayoutParams mViewLayoutParams;
        private int                       mMarginStart;
        private int                       mMarginEnd;
        private boolean                   mIsVisibleAfter    = false;
        private boolean                   mWasEndedAlready   = false;

        public ExpandAnimation(View view, int duration) {
            setDuration(duration);
            mAnimatedView = view;
            mViewLayoutParams =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            // A view that is visible when the animation is built is hidden once the animation
            // ends. One that is not visible is shown for the whole animation by the line below.
            mIsVisibleAfter = (view.getVisibility() == View.VISIBLE);
            mMarginStart = mViewLayoutParams.bottomMargin;
            // Direction comes from the starting margin. A margin of 0 moves to -height (sliding
            // the view up out of sight), and any other margin moves back to 0. Example: height 120
            // with margin 0 ends at -120.
            mMarginEnd = (mMarginStart == 0 ? (0 - view
                    .getHeight()) : 0);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Before the end, the margin is interpolated linearly. Example: going from 0 to -120
            // at time 0.5 gives -60.
            if (interpolatedTime < 1.0f) {
                mViewLayoutParams.bottomMargin = mMarginStart
                        + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
                mAnimatedView.requestLayout();
            } else if (!mWasEndedAlready) {
                mViewLayoutParams.bottomMargin = mMarginEnd;
                mAnimatedView.requestLayout();

                if (mIsVisibleAfter) {
                    mAnimatedView.setVisibility(View.GONE);
                }
                mWasEndedAlready = true;
            }
        }
    }

}
