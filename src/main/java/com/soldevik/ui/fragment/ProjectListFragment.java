/*
 * Shows projects in an expandable list with one group per ProjectGroup. Each group has its own
 * AsyncTaskLoader that reads that group's projects from the local DataManager, ten rows per page.
 * A background projects request refreshes that store, and its results make every group loader
 * reload. Pull-to-refresh, login or logout changes and resume each replace or clear the one
 * tracked request id, and updateSpinnerState keeps the progress indicators in step with it.
 * Opening a project's submit screen first goes through a RestrictionValidator, whose listener
 * callbacks start login, show the NDA dialog, show restriction notices or open the details screen.
 */
package com.soldevik.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.LogoutCommand;
import com.soldevik.service.command.ProjectDetailsCommand;
import com.soldevik.service.command.ProjectsCommand;
import com.soldevik.service.command.SubscribeCommand;
import com.soldevik.type.ProjectGroup;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.adapter.ProjectListAdapter;
import com.soldevik.ui.fragment.dialog.NdaDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.restriction.RestrictionValidator;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.PermissionHelper;
import com.soldevik.util.PinnedGroupItemHelper;
import com.soldevik.util.SubscribeHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import de.greenrobot.dao.query.LazyList;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serves as loader callbacks for every group loader, as the service result listener, as the
 * pull-to-refresh listener and as the listener for the adapter's row actions and the NDA dialog.
 */
public class ProjectListFragment extends Fragment implements LoaderManager.LoaderCallbacks<LazyList<Project>>,
        BaseServiceHelper.OnServiceResultListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>,
        MainActivity.OnShowDialogListener, ProjectListAdapter.OnProjectAdapterListener, NdaDialogFragment.OnNdaDialogListener {
    private static final String TAG = "ProjectListFragment";
    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GROUP_INFO_MAP = "group_info_map";
    private static final String RESTRICTION_VALIDATOR = "restriction_validator";
    private static final String REFRESH_IN_PROGRESS = "refreshInProgress";
    private static final String PROJECTS_REQUEST_ID = "projectsRequestId";
    private static final String CACHE_UPDATED = "cacheUpdated";
    /**
     * A group's index in this array is also its list group position, its loader id and its key in
     * groupInfoMap.
     */
    private static final ProjectGroup GROUPS[] = ProjectGroup.values();
    /**
     * Lets attachNdaDialogFragment post the dialog so it is shown after the current callback
     * returns instead of inside it.
     */
    private Handler handler = new Handler();
    private PullToRefreshExpandableListView listView;
    /**
     * Keyed by group position 0 to GROUPS.length - 1, with no gaps. onContentChanged and
     * updateListAfterLoginLogout walk it by index and depend on that.
     */
    @SuppressLint("UseSparseArrays") private HashMap<Integer, GroupInfo> groupInfoMap = new HashMap<Integer, GroupInfo>();
    private ProjectListAdapter adapter;
    private SharedPreferences pref;
    /**
     * True only until the first onActivityCreated. A later view recreation on the same instance
     * keeps the adapter and only rechecks login state.
     */
    private boolean firstStart = true;
    private DataManager manager;
    /**
     * Set by a pull-to-refresh. updateSpinnerState clears it once no request is tracked.
     */
    private boolean refreshInProgress;
    private ServiceHelper serviceHelper;
    /**
     * True after a projects request succeeds. onCreate uses it on restore to decide whether a new
     * request is needed.
     */
    private boolean cacheUpdated = false;
    /**
     * Zero means no projects request is tracked. Otherwise it holds the id returned by
     * serviceHelper.getProjects.
     */
    private int projectsRequestId = 0;
    private View pinnedGroupView;
    private PermissionHelper permissionHelper;
    /**
     * Holds the pending project alias and its PendingProjectInfo tag across login, the NDA dialog
     * and recreation, because it is saved in the instance state.
     */
    private RestrictionValidator<PendingProjectInfo> restrictionValidator;

    /**
     * Reacts to each outcome of a validator check. Both login launches use request code 3, which
     * onActivityResult matches in order to resume the validator.
     */
    private RestrictionValidator.OnRestrictionValidatorListener onRestrictionValidatorListener
            = new RestrictionValidator.OnRestrictionValidatorListener() {
        @Override
        public void onLoginRequired() {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 3);
        }

        @Override
        public void onShowNdaAllowed() {
            // Shows the NDA dialog for the alias the validator is holding. onNdaRequired below
            // does the same.
            attachNdaDialogFragment(restrictionValidator.getProjectAlias());
        }

        @Override
        public void onNdaRequired() {
            attachNdaDialogFragment(restrictionValidator.getProjectAlias());
        }

        @Override
        public void onOpenSubmitScreenAllowed() {
            // open submit screen
            int groupPosition = restrictionValidator.getTag().groupPosition;
            int childPosition = restrictionValidator.getTag().childPosition;
            String projectAlias = restrictionValidator.getProjectAlias();

            // The final true makes the details screen open with its submit flow requested.
            openProjectDetails(GROUPS[groupPosition], childPosition, projectAlias, true);
        }

        @Override
        public void onFinalSubmitToServerAllowed() {
            // nothing
        }

        @Override
        public void onMissingInfoRequired() {
            // Uses the same request code 3, so a successful return resumes the validator just as a
            // plain login does.
            Intent intent = LoginActivity.createIntent(getActivity(), true);
            startActivityForResult(intent, 3);
        }

        @Override
        public void onRestrictedByAge(int ageRestriction) {
            RestrictionHelper.showRestrictedByAge(getActivity(), ageRestriction);
        }

        @Override
        public void onRestrictedByLocation(String geoRestriction) {
            RestrictionHelper.showRestrictedByGeo(getActivity(), geoRestriction);
        }
    };


    public static ProjectListFragment newInstance() {
        return new ProjectListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoldevikApplication soldevikApplication = SoldevikApplication.getInstance();
        manager = soldevikApplication.getDataManager();
        serviceHelper = soldevikApplication.getServiceHelper();
        if (savedInstanceState != null) {
            // Replaces the freshly built default map with the restored one, so saved page counts
            // survive.
            groupInfoMap = (HashMap<Integer, GroupInfo>) savedInstanceState.getSerializable(GROUP_INFO_MAP);
            restrictionValidator = savedInstanceState.getParcelable(RESTRICTION_VALIDATOR);
            refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
            projectsRequestId = savedInstanceState.getInt(PROJECTS_REQUEST_ID);
            cacheUpdated = savedInstanceState.getBoolean(CACHE_UPDATED);
        } else {
            restrictionValidator = new RestrictionValidator<PendingProjectInfo>();
            for (int i = 0; i < GROUPS.length; i++) {
                // Each group starts at shownPageCount 0. Its loader then asks for 0 * 10 rows
                // until the group is expanded.
                groupInfoMap.put(i, new GroupInfo(i, GROUPS[i]));
            }
            LogEventHelper.logProjectListOpen();
        }
        // The listener is not part of the parcelled state, so it is attached after both branches.
        restrictionValidator.setOnRestrictionValidatorListener(onRestrictionValidatorListener);

        if (savedInstanceState == null || (!cacheUpdated && projectsRequestId == 0)) {
            projectsRequestId = serviceHelper.getProjects(manager.getRevision());
            getActivity().setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_list, container, false);

        listView = (PullToRefreshExpandableListView) view.findViewById(R.id.listViewProjects);
        listView.setScrollingWhileRefreshingEnabled(true);

        pinnedGroupView =
                inflater.inflate(R.layout.project_list_pinned_group, listView.getRefreshableView(), false);
        FontHelper.setTypeface(getActivity(), (TextView) pinnedGroupView.findViewById(R.id.textViewGroup), FontHelper.NORMAL);

        ((ViewGroup) listView.getRefreshableView().getParent()).addView(pinnedGroupView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only once per instance. A restore takes its state from the
        // bundle, and a fresh start sets the current login state and revision.
        if (firstStart) {
            adapter = new ProjectListAdapter(getActivity(), serviceHelper, GROUPS);
            adapter.setOnProjectAdapterListener(this);
            if (savedInstanceState != null) {
                adapter.restoreState(savedInstanceState);
            } else {
                adapter.setLoggedIn(AuthManager.getInstance().isLoggedIn(), manager.getRevision());
            }
        } else {
            // The view was rebuilt on a surviving instance, so only a login-state change needs
            // handling here.
            updateListAfterLoginLogout(false);
        }

        Utils.setGroupIndicatorToRight(listView.getRefreshableView(), R.drawable.ic_group);

        listView.setOnRefreshListener(this);
        listView.getRefreshableView().setAdapter(adapter);
        listView.getRefreshableView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                GroupInfo info = groupInfoMap.get(groupPosition);
                String s = "onGroupExpand " + groupPosition + " | info.shownPageCount "
                        + info.shownPageCount;
                // A count of 0 means nothing has been loaded for this group. The first expand sets
                // it to 1, so the loader fetches 10 rows.
                if (info.shownPageCount == 0) {
                    info.shownPageCount++;
                    ((LazyListLoader) (Loader) getLoaderManager().getLoader(info.ID))
                            .setPageCount(info.shownPageCount);
                    getLoaderManager().getLoader(info.ID).onContentChanged();
                }
                LogEventHelper.logProjectListExpand(getString(info.group.getDisplayNameId()));
            }
        });
        listView.getRefreshableView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                GroupInfo info = groupInfoMap.get(groupPosition);
                LogEventHelper.logProjectListCollapse(getString(info.group.getDisplayNameId()));
            }
        });

        PinnedGroupItemHelper.addPinnedGroups(listView.getRefreshableView(), adapter, pinnedGroupView);

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // On the very first run no expansion state is stored yet, so the first group defaults to
        // expanded.
        if (!pref.contains(GROUPS[0].getTagSection())) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(GROUPS[0].getTagSection(), true);
            edit.commit();
        }

        // The INSTANT group always loads at least one page, expanded or not. This must happen
        // before initLoader below, which reads the count in onCreateLoader.
        if (groupInfoMap.get(ProjectGroup.INSTANT.ordinal()).shownPageCount == 0) {
            groupInfoMap.get(ProjectGroup.INSTANT.ordinal()).shownPageCount = 1;
        }
        // initLoader reuses a loader that already exists for id i. Otherwise it builds one through
        // onCreateLoader with the group's current page count.
        for (int i = 0; i < GROUPS.length; i++) {
            getLoaderManager().initLoader(i, null, this);
        }

        // Stored expansion is applied only on a fresh creation, not on a restore or on a later
        // view recreation.
        if (savedInstanceState == null && firstStart) {
            for (int i = 0; i < GROUPS.length; i++) {
                if (pref.getBoolean(GROUPS[i].getTagSection(), false)) {
                    listView.getRefreshableView().expandGroup(i, false);
                }
            }
        }

        firstStart = false;

        listView.getRefreshableView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Clicking a row opens the details screen without the submit flow. onItemClick
                // does the same.
                Project project = adapter.getChild(groupPosition, childPosition);
                openProjectDetails(GROUPS[groupPosition], childPosition, project.getAlias(), false);
                return true;
            }
        });

        listView.getRefreshableView().setDrawSelectorOnTop(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.addListener(this);
        updateListAfterLoginLogout(false);

        Fragment fragment =
                getChildFragmentManager().findFragmentByTag("NdaDialogFragment");
        // An NDA dialog that survived recreation is pointed back at this instance.
        if (fragment instanceof NdaDialogFragment) {
            ((NdaDialogFragment) fragment).setOnNdaDialogListener(this);
        }
        // The tracked request finished while this fragment was not listening. Its outcome is
        // unknown, so the id is cleared, the cache is treated as not updated, and every group
        // reloads from the store.
        if (projectsRequestId != 0 && !serviceHelper.isPending(projectsRequestId)) {
            projectsRequestId = 0;
            cacheUpdated = false;
            onContentChanged();
        }
        updateSpinnerState();
    }

    @Override
    public void onPause() {
        super.onPause();

        serviceHelper.removeListener(this);

        SharedPreferences.Editor edit = pref.edit();
        for (int i = 0; i < GROUPS.length; i++) {
            edit.putBoolean(GROUPS[i].getTagSection(), listView.getRefreshableView()
                    .isGroupExpanded(i));
        }
        edit.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(GROUP_INFO_MAP, (Serializable) groupInfoMap);
        outState.putParcelable(RESTRICTION_VALIDATOR, restrictionValidator);
        outState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putInt(PROJECTS_REQUEST_ID, projectsRequestId);
        outState.putBoolean(CACHE_UPDATED, cacheUpdated);
        // The adapter is null if the view was never created.
        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    @Override
    public Loader<LazyList<Project>> onCreateLoader(int id, Bundle args) {
        GroupInfo info = groupInfoMap.get(id);
        return new LazyListLoader(getActivity(), info.group, info.shownPageCount);
    }

    @Override
    public void onLoadFinished(Loader<LazyList<Project>> loader, LazyList<Project> data) {
        adapter.setChildren(loader.getId(), data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<LazyList<Project>> loader) {
    }

    @Override
    public void onServiceResult(Request request, int resultCode, com.quadetix.yacose.result.Result result) {
        if (request.forCommand(ProjectsCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                // Success reloads every group from the refreshed store and then requests project
                // details at the current revision.
                cacheUpdated = true;
                projectsRequestId = 0;
                onContentChanged();
                serviceHelper.updateProjectDetails(manager.getRevision());
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                projectsRequestId = 0;
                cacheUpdated = false;
                onContentChanged();
            } else if (AbstractCommand.RESULT_PROGRESS == resultCode) {
                // Progress reloads the groups so partial data can show while the request keeps
                // running.
                onContentChanged();
            } else if (AbstractCommand.RESULT_CANCELED == resultCode) {
                // It might be cancelled by a refresh or by a login/logout update.
                if (projectsRequestId == request.requestId) {
                    projectsRequestId = 0;
                }
                onContentChanged();
            }
            updateSpinnerState();
        } else if (request.forCommand(SubscribeCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                adapter.onSubscribeSuccessful(request.requestId);

                // The project alias and the subscribe flag are read back from extras of the intent
                // that started the request.
                String alias = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_PROJECT_ALIAS");
                LogEventHelper.logProjectListFavorite(request.originalIntent.getBooleanExtra(
                        "com.soldevik.extra.PARAM_SUBSCRIBE", false), alias);
            } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                adapter.onSubscribeFailed(request.requestId);
            }
        } else if (request.forCommand(ProjectDetailsCommand.class)) {
            // Success and failure both reload, so rows show whatever details are now stored.
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                onContentChanged();
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                onContentChanged();
            }
        } else if (request.forCommand(LogoutCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                // force rebuilds the list even if the adapter reports no change in login state.
                updateListAfterLoginLogout(true);
            }
        }
    }

    @Override
    public void onRequestMoreItems(String alias, int groupPosition, int childPosition) {
        GroupInfo info = groupInfoMap.get(groupPosition);
        info.shownPageCount = (childPosition + 1) / 10 + 1;
        ((LazyListLoader) (Loader) getLoaderManager().getLoader(info.ID)).setPageCount(info.shownPageCount);
        getLoaderManager().getLoader(info.ID).onContentChanged();

        LogEventHelper.logProjectListLoadMore(getString(info.group.getDisplayNameId()));
    }

    @Override
    public void onItemClick(View myLinearLayout, int groupPosition, int childPosition, long id) {
        Project project = adapter.getChild(groupPosition, childPosition);
        openProjectDetails(GROUPS[groupPosition], childPosition, project.getAlias(), false);
    }

    @Override
    public void onOpenSubmit(String projectAlias, int groupPosition, int childPosition, long id,
            boolean supportedByMobileApp) {
        if (!supportedByMobileApp) {
            Toast.makeText(getActivity(), R.string.this_feature_is_currently_not_available_,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The positions are kept so onOpenSubmitScreenAllowed can open the right details screen
        // after login or the NDA step.
        PendingProjectInfo pendingProjectInfo = new PendingProjectInfo(groupPosition, childPosition, id);
        restrictionValidator.openSubmitScreenRequested(projectAlias, pendingProjectInfo);
    }

    @Override
    public void onShare(String projectAlias, int groupPosition, int childPosition, long id) {
        SoldevikHelper.shareProject(getActivity(), projectAlias);
        LogEventHelper.logProjectListShare(projectAlias);
    }

    @Override
    public void onSubscribe(View iconStar, String projectAlias) {
        // The returned helper is kept so onRequestPermissionsResult can forward permission results
        // to it.
        permissionHelper = SubscribeHelper.subscribe(this, iconStar, projectAlias);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        cacheUpdated = false;
        if (projectsRequestId != 0) {
            serviceHelper.cancelRequest(projectsRequestId);
        }
        projectsRequestId = serviceHelper.getProjects(manager.getRevision());
        refreshInProgress = true;
        LogEventHelper.logProjectListRefresh();
    }

    /**
     * Signals a content change to every group loader in order of group position. A started loader
     * reloads at once, and a stopped one reloads when it starts again.
     */
    private void onContentChanged() {
        for (int i = 0; i < groupInfoMap.size(); i++) {
            GroupInfo groupInfo = groupInfoMap.get(i);
            getLoaderManager().getLoader(groupInfo.ID).onContentChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            restrictionValidator.onRequestCompleted();
        }
    }

    /**
     * Replaces the main content with the details screen and adds it to the back stack, so back
     * returns to this list.
     */
    private void openProjectDetails(ProjectGroup group, int childPosition, String projectAlias, boolean openSubmit) {
        ProjectDetailsFragment fragment =
                ProjectDetailsFragment.newInstance(group, childPosition, projectAlias, openSubmit);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null)
                .commit();
    }

    @Override
    public void onShowNdaDialog(String projectAlias) {
        restrictionValidator.ndaRequested(projectAlias, null);
    }

    @Override
    public void onShowMissingInfoDialog() {
        // not required here
    }

    private void attachNdaDialogFragment(final String projectAlias) {
        // The dialog is tagged "NdaDialogFragment" in the child fragment manager, the same tag
        // onResume looks up to reattach the listener.
        handler.post(new Runnable() {

            @Override
            public void run() {
                NdaDialogFragment d = NdaDialogFragment.getInstance(projectAlias);
                d.setOnNdaDialogListener(ProjectListFragment.this);
                d.show(getChildFragmentManager(), "NdaDialogFragment");
            }
        });
    }

    @Override
    public void onNdaAccepted(String projectAlias, boolean acceptanceRestored) {
        adapter.notifyDataSetChanged();
        restrictionValidator.onRequestCompleted();
    }

    /**
     * During a pull-to-refresh the pull spinner is driven, and once no request is tracked it and
     * the activity's indeterminate progress are closed. Otherwise the activity's indeterminate
     * progress mirrors whether a request id is held.
     */
    private void updateSpinnerState() {
        if (refreshInProgress) {
            if (projectsRequestId == 0) {
                listView.onRefreshComplete();
                refreshInProgress = false;
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        } else if (projectsRequestId != 0) {
            getActivity().setProgressBarIndeterminateVisibility(true);
        } else {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Acts when adapter.setLoggedIn returns true, or when force is set. It then cancels any
     * tracked request and starts a new one at the current revision.
     */
    private void updateListAfterLoginLogout(boolean force) {
        boolean b = AuthManager.getInstance().isLoggedIn();
        String s = "isLoggedIn " + b;
        if (adapter.setLoggedIn(b, manager.getRevision()) || force) {
            cacheUpdated = false;
            if (projectsRequestId != 0) {
                serviceHelper.cancelRequest(projectsRequestId);
            }
            projectsRequestId = serviceHelper.getProjects(manager.getRevision());
            getActivity().setProgressBarIndeterminateVisibility(true);
            if (!b) {
                // list expanded state remains, so we have to display at least one project!
                for (int i = 0; i < groupInfoMap.size(); i++) {
                    GroupInfo info = groupInfoMap.get(i);
                    // After logout each group is reset to one page (10 rows).
                    info.shownPageCount = 0;
                    info.shownPageCount++;
                    ((LazyListLoader) (Loader) getLoaderManager().getLoader(info.ID))
                            .setPageCount(info.shownPageCount);
                    // restartLoader drops the old loader and builds a new one through
                    // onCreateLoader, using the page count of 1 just set.
                    getLoaderManager().restartLoader(info.ID, null, this);

                    // Clearing the children makes the adapter show its progress state until the
                    // new loader delivers data.
                    adapter.setChildren(info.ID, null); // force show progressbar
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads one group's projects from the DataManager, with a row limit of pageCount times ten. It
     * keeps the last delivered LazyList and closes lists that are replaced, cancelled or reset.
     */
    private static class LazyListLoader extends AsyncTaskLoader<LazyList<Project>> {
        private DataManager dataManager;
        private ProjectGroup group;
        private LazyList<Project> lazyList;
        private int pageCount;

        public LazyListLoader(Context context, ProjectGroup group, int pageCount) {
            super(context);
            this.group = group;
            SoldevikApplication soldevikApplication = SoldevikApplication.getInstance();
            dataManager = soldevikApplication.getDataManager();
            this.pageCount = pageCount;
        }

        @Override
        public LazyList<Project> loadInBackground() {
            // For example, pageCount 2 asks for 20 rows, and pageCount 0 asks for 0.
            return dataManager.fetchProjectsByKey(group.getTagSection(),
                    pageCount * 10);
        }

        /**
         * Takes effect on the next load. Callers follow it with onContentChanged to trigger that
         * load.
         */
        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override protected void onStartLoading() {
            if (lazyList != null) {
                // Deliver any previously loaded data immediately.
                deliverResult(lazyList);
            }

            if (takeContentChanged() || lazyList == null) {
                // Reload if the content has changed or there is no data yet.
                forceLoad();
            }
        }

        /**
         * Delivers the loaded data to the client.
         */
        @Override public void deliverResult(LazyList<Project> forNewLazyList) {
            if (isReset()) {
                // The Loader has been reset; ignore the result and invalidate the data.
                if (forNewLazyList != null) {
                    forNewLazyList.close();
                }
                return;
            }

            // Hold a reference to the old data so it doesn't get garbage collected.
            // We must protect it until the new data has been delivered.
            LazyList<Project> oldLazyList = lazyList;
            lazyList = forNewLazyList;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client. The superclass method does this for us.
                super.deliverResult(forNewLazyList);
            }

            // Invalidate the old data as we don't need it any more.
            if (oldLazyList != null && oldLazyList != forNewLazyList
                    && !oldLazyList.isClosed()) {
                oldLazyList.close();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override public void onCanceled(LazyList<Project> forLazyList) {
            // A cancelled load's result is never delivered, so it is closed here.
            if (forLazyList != null && !forLazyList.isClosed()) {
                forLazyList.close();
            }
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (lazyList != null && !lazyList.isClosed()) {
                lazyList.close();
            }
            lazyList = null;
        }
    }

    /**
     * Paging state for one group, written into the saved-state bundle through groupInfoMap. ID is
     * the group position and also the loader id.
     */
    private static class GroupInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public final ProjectGroup group;
        public final int ID;
        /**
         * Number of ten-row pages the group's loader fetches. Zero fetches none.
         */
        public int shownPageCount = 0;

        public GroupInfo(int id, ProjectGroup group) {
            ID = id;
            this.group = group;
        }
    }

    /**
     * Position data for a pending submit, used as the restrictionValidator tag. It is Parcelable
     * because the validator is put into the saved-state bundle.
     */
    public static class PendingProjectInfo implements Parcelable {
        public int groupPosition;
        public int childPosition;
        public long id;

        public PendingProjectInfo(int groupPosition, int childPosition, long id) {
            super();
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor below.
            dest.writeInt(this.groupPosition);
            dest.writeInt(this.childPosition);
            dest.writeLong(this.id);
        }

        public PendingProjectInfo() {
        }

        private PendingProjectInfo(Parcel in) {
            this.groupPosition = in.readInt();
            this.childPosition = in.readInt();
            this.id = in.readLong();
        }

        /**
         * The Parcelable framework uses CREATOR to rebuild instances through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<PendingProjectInfo> CREATOR
                = new Parcelable.Creator<PendingProjectInfo>() {
            public PendingProjectInfo createFromParcel(Parcel source) {
                return new PendingProjectInfo(source);
            }

            public PendingProjectInfo[] newArray(int size) {
                return new PendingProjectInfo[size];
            }
        };
    }
}
