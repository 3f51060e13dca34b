/*
 * Shows a swipeable pager of projects read from the local database, with a bottom bar that slides
 * panels (brief, awards, phase submissions, community submissions) over the pager and a container
 * that hosts the submit flow as a child fragment. The fragment opens in one of three modes. A
 * submission code means submissions mode, a phase code means notification mode, and otherwise a
 * project group is used. In the first two modes the project may first be fetched from the server
 * by a single request, which is tracked by an id and a fetched flag. A loader delivers the project
 * list to the pager, and update requests for the current and neighbouring projects go through the
 * service helper, with their ids kept in a shared id-to-alias map. Service results make the loader
 * reload, and that map drives both the activity spinner and the panels' loading text. Submit and
 * NDA actions go through a restriction validator, which answers through listener callbacks.
 */
package com.soldevik.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.google.gson.Gson;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Phase;
import com.soldevik.dao.Project;
import com.soldevik.service.ResultKeeper;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DedicatedProjectCommand;
import com.soldevik.service.command.GetProjectByPhaseCommand;
import com.soldevik.service.command.ProjectCommand;
import com.soldevik.service.command.ProjectDetailsCommand;
import com.soldevik.service.command.ProjectsCommand;
import com.soldevik.service.command.SubscribeCommand;
import com.soldevik.type.ProjectGroup;
import com.soldevik.type.ProjectType;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.VideoPreviewActivity;
import com.soldevik.ui.adapter.AwardListAdapter;
import com.soldevik.ui.adapter.ProjectPagerAdapter;
import com.soldevik.ui.fragment.dialog.ErrorDialogFragment;
import com.soldevik.ui.fragment.dialog.NdaDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.fragment.dialog.ProjectDetailsDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.restriction.RestrictionValidator;
import com.soldevik.util.FontHelper;
import com.soldevik.util.FragmentTransactionInvoker;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.PermissionHelper;
import com.soldevik.util.PinnedGroupItemHelper;
import com.soldevik.util.SubscribeHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;
import com.soldevik.video.VideoUtils;

import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader client, the pager listener, the click handler for the bottom bar, a
 * service-result listener and the back, up and dialog hooks for the hosting activity.
 */
public class ProjectDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<LazyList<Project>>,
		ViewPager.OnPageChangeListener, View.OnClickListener, BaseServiceHelper.OnServiceResultListener,
		MainActivity.OnBackListener, MainActivity.OnShowDialogListener, MainActivity.OnUpListener,
		NdaDialogFragment.OnNdaDialogListener {

	/**
	 * Which sliding panel is on screen. NONE means every panel is translated off screen, and each
	 * other value maps to exactly one container in applyBottomBarState.
	 */
	private enum BottomBarState {
		NONE, BRIEF, AWARDS, PHASE_SUBMISSIONS, COMMUNITY_SUBMISSIONS
	}

	/**
	 * One loader id serves all three modes, and onCreateLoader picks the query.
	 */
	private static final int LOADER_ID = 0;

	/**
	 * Argument keys. PROJECT_ALIAS and PROJECT_POSITION are also written to the saved state, where
	 * they take precedence over the arguments.
	 */
	private static final String PROJECT_GROUP = "projectGroup";
	private static final String PROJECT_ALIAS = "project_alias";

	private static final String PROJECT_POSITION = "projectPosition";
	private static final String SUBMISSION_CODE = "submission_code";
	private static final String PHASE_CODE = "phase_code";

	/**
	 * Saved-state keys for the pending update map (stored as JSON) and for the single-project
	 * request tracking.
	 */
	private static final String UPDATE_REQUEST_ALIAS_MAP = "updateRequestAliasMap";
	private static final String DEDICATED_PROJECT_REQUEST_ID = "dedicatedProjectRequestId";

	private static final String DEDICATED_PROJECT_FETCHED = "dedicatedProjectFetched";
	private static final String CURRENT_STATE = "currentState";
	private static final String OPEN_AWARDS = "openAwards";
	private static final String OPEN_SUBMIT = "openSubmit";

	static final String TAG = "ProjectDetailsFragment";

	private static final String RESTRICTION_VALIDATOR = "restriction_validator";

	private DataManager manager;
	private PermissionHelper permissionHelper;
	private ViewPager pager;
	private ProjectPagerAdapter adapter;

	private Button submitButton;
	private Button briefButton;
	private Button otherButton;
	private Button actionsButton;

	private WebView briefWebView;
	private ExpandableListView awardsListView;
	private TextView emptyTextView;
	private View pinnedGroupView;

	private View briefContainer;
	private View awardsContainer;
	private View mySubmissionsContainer;
	private View communitySubmissionsContainer;

	private ServiceHelper serviceHelper;
	private Handler handler = new Handler();

	/**
	 * Request id to project alias for every update request still in flight. A non-empty map keeps
	 * the activity spinner on and makes the panels say "loading" for those aliases. Entries leave
	 * the map on a result, in the onResume pruning, or through cancelAllTasks.
	 */
	private SparseArray<String> updateRequestAliasMap = new SparseArray<String>();

	private Gson gson = new Gson();

	/**
	 * Becomes true once the single-project request (by alias or by phase code) has ended, with
	 * success or failure, so a recreated fragment loads from the database instead of asking again.
	 */
	private boolean dedicatedProjectFetched = false;

	/**
	 * Zero means no single-project request is in flight. Otherwise it holds the id, which the
	 * progress dialog's cancel listener uses to cancel the request.
	 */
	private int dedicatedProjectRequestId = 0;

	private boolean openAwards;
	private boolean submitIsOpened = false;
	private BottomBarState currentState = BottomBarState.NONE;

	/**
	 * False while fresher data is still expected. When it is true and a panel has nothing to show,
	 * the panel shows a "can't update" message instead of "loading".
	 */
	private boolean itemsFetchedFromDB = false;

	/**
	 * Lets OPEN_SUBMIT act only on the first onActivityCreated of this instance, not when the view
	 * is rebuilt for the same instance.
	 */
	private boolean firstStartOfFragment = true;

	private String phaseCode;
	private String projectAlias;
	private int projectPosition;

	private ProjectGroup projectGroup;
	private ProjectType projectType;

	private String submissionCode;

	/**
	 * Ticks once a second while the fragment is resumed: posted in onResume and removed in
	 * onPause. On instant projects each tick refreshes the pager pages.
	 */
	private Runnable leftTextUpdater = new Runnable() {

		@Override
		public void run() {
			if (isInstantAdProject()) {
				adapter.notifyDataSetChanged();
			}
			// Reposts on every tick, whatever the project type, so the loop is still running when
			// the user swipes onto an instant project.
			handler.postDelayed(leftTextUpdater, 1000L);
		}
	};

	/**
	 * Set by onActivityResult and consumed in onActivityCreated, which closes the submit screen
	 * and then clears the flag.
	 */
	private boolean closeSubmitRequested;

	/**
	 * Parcelled into the saved state. Its listener is set again in onCreate on both paths.
	 */
	private RestrictionValidator restrictionValidator;

	/**
	 * Submissions mode: a non-null submission code selects it, and the alias names the single
	 * project to fetch and show.
	 */
	public static ProjectDetailsFragment newInstance(String submissionCode, String projectAlias) {
		ProjectDetailsFragment fragment = new ProjectDetailsFragment();
		Bundle args = new Bundle();
		args.putString(SUBMISSION_CODE, submissionCode);
		args.putString(PROJECT_ALIAS, projectAlias);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Notification mode: the phase code is resolved to a project, and openAwards slides the awards
	 * panel in once the project is known.
	 */
	public static ProjectDetailsFragment newInstance(String phaseCode, boolean openAwards) {
		ProjectDetailsFragment fragment = new ProjectDetailsFragment();
		Bundle args = new Bundle();
		args.putString(PHASE_CODE, phaseCode);
		args.putBoolean(OPEN_AWARDS, openAwards);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Group mode: the pager shows the group's projects starting at projectPosition, and openSubmit
	 * starts the submit flow on first start.
	 */
	public static ProjectDetailsFragment newInstance(ProjectGroup projectGroup, int projectPosition,
			String projectAlias, boolean openSubmit) {
		ProjectDetailsFragment fragment = new ProjectDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(PROJECT_GROUP, projectGroup);
		args.putString(PROJECT_ALIAS, projectAlias);
		args.putInt(PROJECT_POSITION, projectPosition);
		args.putBoolean(OPEN_SUBMIT, openSubmit);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the mode inputs from the arguments, then takes the alias and position from the saved
	 * state when it exists, because swiping changes them after creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		projectGroup = (ProjectGroup) getArguments().getSerializable(PROJECT_GROUP);

		if (projectGroup != null) {
			projectType = projectGroup.getProjectType();
		}

		phaseCode = getArguments().getString(PHASE_CODE);
		openAwards = getArguments().getBoolean(OPEN_AWARDS);

		submissionCode = getArguments().getString(SUBMISSION_CODE);

		// On recreation the pending map, the single-project request state and the validator come
		// back from the bundle that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			updateRequestAliasMap = gson.fromJson(
					savedInstanceState.getString(UPDATE_REQUEST_ALIAS_MAP), SparseArray.class);

			projectAlias = savedInstanceState.getString(PROJECT_ALIAS);
			projectPosition = savedInstanceState.getInt(PROJECT_POSITION);

			dedicatedProjectRequestId = savedInstanceState.getInt(DEDICATED_PROJECT_REQUEST_ID);
			dedicatedProjectFetched = savedInstanceState.getBoolean(DEDICATED_PROJECT_FETCHED);

			restrictionValidator = savedInstanceState.getParcelable(RESTRICTION_VALIDATOR);
		} else {
			projectAlias = getArguments().getString(PROJECT_ALIAS);
			projectPosition = getArguments().getInt(PROJECT_POSITION);

			restrictionValidator = new RestrictionValidator();
			// Logged only on fresh creation, so a rotation does not count as a second open.
			LogEventHelper.logProjectDetailsOpen(projectAlias);
		}

		restrictionValidator.setOnRestrictionValidatorListener(onRestrictionValidatorListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_project_details, container, false);
	}

	/**
	 * Finds the bottom bar views and the panels, sets fonts and configures the brief WebView.
	 * Listeners that depend on data are attached later, in onActivityCreated.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pager = (ViewPager) view.findViewById(R.id.viewPagerProjects);

		submitButton = (Button) view.findViewById(R.id.buttonSubmit);
		submitButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), submitButton, FontHelper.LIGHT);

		briefButton = (Button) view.findViewById(R.id.buttonBrief);
		briefButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), briefButton, FontHelper.LIGHT);

		actionsButton = (Button) view.findViewById(R.id.buttonActions);
		actionsButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), actionsButton, FontHelper.LIGHT);

		otherButton = (Button) view.findViewById(R.id.buttonOther);
		otherButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), otherButton, FontHelper.LIGHT);

		briefWebView = (WebView) view.findViewById(R.id.webViewBrief);
		briefWebView.getSettings().setJavaScriptEnabled(true);
		briefWebView.setBackgroundColor(Color.BLACK);

		// Hardware acceleration is disabled for the brief on these SDK versions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			briefWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Every link in the brief is handled here, and returning true keeps the WebView from
		// navigating on its own.
		briefWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);

				// A link whose encoded authority is "nda.com" starts the NDA flow for its "alias"
				// query parameter through the restriction validator. Video links open the preview
				// activity, and any other link opens with ACTION_VIEW.
				if ("nda.com".equals(uri.getEncodedAuthority())) {
					String alias = uri.getQueryParameter("alias");

					onShowNdaDialog(alias);
				} else if (SoldevikHelper.isVideoUrl(url)) {
					Intent intent = VideoPreviewActivity.createIntent(getActivity(), url);
					startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
					startActivity(browserIntent);
				}
				return true;
			}
		});
		awardsListView = (ExpandableListView) view.findViewById(R.id.listViewAwards);

		emptyTextView = (TextView) getView().findViewById(R.id.textViewEmptyView);
		emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		pinnedGroupView = getView().findViewById(R.id.pinnedGroup);
		FontHelper.setTypeface(getActivity(), emptyTextView, FontHelper.NORMAL);

		// The empty view appears while the awards list has no adapter, which is how onShowAwards
		// shows its messages.
		awardsListView.setEmptyView(emptyTextView);

		Utils.setGroupIndicatorToRight(awardsListView, R.drawable.ic_group);

		briefContainer = view.findViewById(R.id.webViewBriefContainer);
		awardsContainer = view.findViewById(R.id.listViewAwardsContainer);
		mySubmissionsContainer = view.findViewById(R.id.phaseSubmissionsContainer);
		communitySubmissionsContainer = view.findViewById(R.id.communitySubmissionsContainer);

		// Setting a listener makes each sliding panel clickable, so taps on its empty areas stop
		// at the panel instead of reaching the pager and buttons beneath it.
		awardsContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing to avoid catching this event
			}
		});
		mySubmissionsContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing to avoid catching this event
			}
		});

		communitySubmissionsContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing to avoid catching this event
			}
		});
	};

	/**
	 * Picks the mode, creates the pager adapter, and either starts the loader or asks the server
	 * for the single project. It then restores the bottom bar, the submit state and the dialog
	 * listeners.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SoldevikApplication app = SoldevikApplication.getInstance();
		serviceHelper = app.getServiceHelper();
		manager = app.getDataManager();

		// Submissions mode. If the project was fetched earlier, it loads from the database. If no
		// request exists yet, it sends one and shows a cancellable progress dialog. If a request
		// is still pending, nothing is started here, and onServiceResult or onResume finishes the
		// job.
		if (isOpenedFromSubmissions()) {
			if (dedicatedProjectFetched) {
				getLoaderManager().initLoader(LOADER_ID, null, this);
			} else if (dedicatedProjectRequestId == 0) {
				dedicatedProjectRequestId = serviceHelper.getDedicatedProject(projectAlias,
						manager.getRevision());

				showProgressDialog(dedicatedProjectRequestId);
			}

			// No page-change listener is set in this mode.
			adapter = new ProjectPagerAdapter(getActivity(), null, AuthManager.getInstance()
					.isLoggedIn());

			pager.setAdapter(adapter);
		} else if (isOpenedFromNotifications()) {
			// Tries the local database first. When the phase code matches a project, its alias is
			// used, the data manager marks it not updated, and openAwards preselects the awards
			// panel.
			if (projectAlias == null) {
				Project project = manager.findProjectByPhaseCode(phaseCode);
				if (project != null) {
					projectAlias = project.getAlias();

					manager.setProjectNotUpdated(project);
					if (openAwards) {
						currentState = BottomBarState.AWARDS;
					}
				}
			}

			// Load by alias when one is known. Otherwise ask the server by phase code, unless a
			// request was already made or has finished.
			if (projectAlias != null) {
				getLoaderManager().initLoader(LOADER_ID, null, this);
			} else if (!dedicatedProjectFetched && dedicatedProjectRequestId == 0) {
				dedicatedProjectRequestId = serviceHelper.getProjectByPhaseCode(phaseCode,
						manager.getRevision());

				showProgressDialog(dedicatedProjectRequestId);
			}

			adapter = new ProjectPagerAdapter(getActivity(), null, AuthManager.getInstance()
					.isLoggedIn());

			pager.setAdapter(adapter);
			pager.setOnPageChangeListener(this);
		} else {
			adapter = new ProjectPagerAdapter(getActivity(), null, AuthManager.getInstance()
					.isLoggedIn());

			pager.setAdapter(adapter);
			pager.setOnPageChangeListener(this);
			pager.setCurrentItem(projectPosition);

			getLoaderManager().initLoader(LOADER_ID, null, this);
		}

		// The adapter must exist before it restores its state. The panel name comes from
		// CURRENT_STATE, which onSaveInstanceState always writes.
		if (savedInstanceState != null) {
			adapter.restoreState(savedInstanceState);
			currentState = BottomBarState.valueOf(savedInstanceState.getString(CURRENT_STATE));
		}

		// Worked out from the child fragment manager rather than saved, because it restores the
		// submit fragment on its own.
		submitIsOpened = getChildFragmentManager().findFragmentById(R.id.submitContainer) != null;

		// Applied without animation, so restored panels snap into place.
		applyBottomBarState(currentState, false);

		// Auto-open happens only on a fresh start of a new instance whose arguments ask for it.
		if (savedInstanceState == null && firstStartOfFragment && getArguments().getBoolean(OPEN_SUBMIT)) {
			openSubmit(true);
		}

		firstStartOfFragment = false;

		if (closeSubmitRequested) {
			closeSubmit();
			closeSubmitRequested = false;
		}

		// Dialogs restored by the child manager lose their listener fields, so the listeners are
		// attached again here.
		ProgressDialogFragment fragment = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag(ProgressDialogFragment.TAG);
		if (fragment != null) {
			fragment.setOnCancelListener(onCancelListener);
		}

		ProjectDetailsDialogFragment detailsFragment = (ProjectDetailsDialogFragment) getChildFragmentManager()
				.findFragmentByTag(ProjectDetailsDialogFragment.TAG);

		if (detailsFragment != null) {
			detailsFragment.setOnProjectDetailsDialogListener(onProjectDetailsDialogListener);
		}
	}

	/**
	 * Saves everything onCreate and onActivityCreated read back. The pending map goes in as JSON.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(UPDATE_REQUEST_ALIAS_MAP, gson.toJson(updateRequestAliasMap));
		outState.putInt(PROJECT_POSITION, projectPosition);
		outState.putString(PROJECT_ALIAS, projectAlias);
		outState.putInt(DEDICATED_PROJECT_REQUEST_ID, dedicatedProjectRequestId);
		outState.putBoolean(DEDICATED_PROJECT_FETCHED, dedicatedProjectFetched);
		outState.putString(CURRENT_STATE, currentState.name());
		outState.putParcelable(RESTRICTION_VALIDATOR, restrictionValidator);

		// The adapter is only created in onActivityCreated, hence the guard.
		if (adapter != null) {
			adapter.saveState(outState);
		}
	}

	/**
	 * Registers for results first, then checks for work that ended while paused, because results
	 * that arrive while the listener is removed are not delivered here.
	 */
	@Override
	public void onResume() {
		serviceHelper.addListener(this);
		updateListAfterLoginLogout();

		super.onResume();

		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("NdaDialogFragment");

		if (fragment instanceof NdaDialogFragment) {
			((NdaDialogFragment) fragment).setOnNdaDialogListener(this);
		}

		Fragment errorFragment = fragmentManager.findFragmentByTag("ErrorDialogFragment");

		if (errorFragment instanceof ErrorDialogFragment) {
			((ErrorDialogFragment) errorFragment).setOnErrorDialogListener(onErrorDialogListener);
		}

		// i advances only when nothing is removed, since a removal shifts the later entries down.
		// Example: keys [5, 8] with 5 finished. Removing 5 leaves [8] at index 0, and i stays 0 to
		// check it.
		for (int i = 0; i < updateRequestAliasMap.size();) {
			int requestId = updateRequestAliasMap.keyAt(i);
			if (!serviceHelper.isPending(requestId)) {
				updateRequestAliasMap.remove(requestId);
			} else {
				++i;
			}
		}

		// The single-project request finished while paused. ResultKeeper holds the alias it
		// produced, and a null alias is shown as a no-connection error.
		if (dedicatedProjectRequestId != 0
				&& !serviceHelper.isPending(dedicatedProjectRequestId)) {
			dedicatedProjectRequestId = 0;
			dedicatedProjectFetched = true;

			if (ResultKeeper.getInstance().getProjectAlias() == null) {
				showCommonErrorDialog(getString(R.string.no_connection));
			} else {
				initFetchingProjectByAlias();
			}
		}

		updateFooterBar();
		updateSpinnerState();
		handler.post(leftTextUpdater);
	}

	/**
	 * Stops result delivery. When the fragment is actually being removed, the submit or sequence
	 * child is told so as well.
	 */
	@Override
	public void onPause() {
		serviceHelper.removeListener(this);

		super.onPause();

		if (isRemoving()) {
			Fragment submitFragment = getChildFragmentManager()
					.findFragmentById(R.id.submitContainer);

			if (submitFragment instanceof SubmitFragment) {
				((SubmitFragment) submitFragment).onRemoving();
			} else if (submitFragment instanceof SequenceFragment) {
				((SequenceFragment) submitFragment).onRemoving();
			}
		}

		// Ends the once-a-second loop started in onResume.
		handler.removeCallbacks(leftTextUpdater);
	}

	/**
	 * Turns off the activity spinner that tryUpdateProject or updateSpinnerState may have left on.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Null-safe reload. Loader.onContentChanged reloads right away if the loader is started and
	 * otherwise marks it for a reload on the next start.
	 */
	private void onLoaderContentChanged() {
		Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID);
		if (loader != null) {
			loader.onContentChanged();
		}
	}

	/**
	 * Dispatches on the command class of the finished request. Only the update and single-project
	 * results change this fragment's tracking state.
	 */
	@Override
	public void onServiceResult(Request request, int resultCode, com.quadetix.yacose.result.Result result) {
		// Results for update requests from tryUpdateProject. The entry is removed whatever the
		// outcome.
		if (request.forCommand(ProjectCommand.class)) {
			String alias = updateRequestAliasMap.get(request.requestId);
			updateRequestAliasMap.remove(request.requestId);

			// On success, panels go back to "loading" until the reload lands. On failure, they may
			// show "can't update", but only the current project's open panel is refreshed.
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				itemsFetchedFromDB = false;
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				itemsFetchedFromDB = true;

				if (projectAlias.equals(alias)) {
					updateOpenedContent();
				}
			}

			updateSpinnerState();
		} else if (request.forCommand(ProjectsCommand.class)) {
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				onLoaderContentChanged();
			}
			updateSpinnerState();
		} else if (request.forCommand(ProjectDetailsCommand.class)) {
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				onLoaderContentChanged();
			} else if (AbstractCommand.RESULT_FAILURE == resultCode) {
				onLoaderContentChanged();
			}
		} else if (request.forCommand(SubscribeCommand.class)) {
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				updateFooterBar();

				String alias = request.originalIntent
						.getStringExtra("com.soldevik.extra.PARAM_PROJECT_ALIAS");

				LogEventHelper.logProjectDetailsFavorite(request.originalIntent.getBooleanExtra(
						"com.soldevik.extra.PARAM_SUBSCRIBE", false), alias);
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				updateFooterBar();
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
			}
		} else if (request.forCommand(GetProjectByPhaseCommand.class)) {
			dedicatedProjectRequestId = 0;
			dedicatedProjectFetched = true;

			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				initFetchingProjectByAlias();
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				showCommonErrorDialog(result.errorMessage);
			}
		} else if (request.forCommand(DedicatedProjectCommand.class)) {
			dedicatedProjectRequestId = 0;
			dedicatedProjectFetched = true;

			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				initFetchingProjectByAlias();
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				showCommonErrorDialog(result.errorMessage);
			}
		}
	}

	/**
	 * The listener is attached only when a dialog is returned. Its click pops this fragment off
	 * the parent back stack.
	 */
	private void showCommonErrorDialog(String errorMessage) {
		ErrorDialogFragment dialog = Utils.showCommonErrorDialog(getChildFragmentManager(),
				errorMessage, null, "ErrorDialogFragment");

		if (dialog != null) {
			dialog.setOnErrorDialogListener(onErrorDialogListener);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Makes the selected page current and asks for updates of it and of both neighbours. Example:
	 * from position 2 to 3, forward is true and positions 3, 2 and 4 are checked.
	 */
	@Override
	public void onPageSelected(int position) {
		Project project = adapter.getItem(position);
		// The type is read again so instant-project checks follow the page the user swiped to.
		projectType = ProjectType.valueOf(project.getProjectType());

		boolean forward = (position > projectPosition);

		projectPosition = position;
		projectAlias = project.getAlias();

		LogEventHelper.logProjectDetailsSwipe(forward, projectAlias);

		tryUpdateProject(position);

		if (position > 0) {
			tryUpdateProject(position - 1);
		}

		if (position < adapter.getCount() - 1) {
			tryUpdateProject(position + 1);
		}

		updateFooterBar();
		updateSpinnerState();
	}

	/**
	 * The submit button's activated flag is passed as "supported by the app", and an inactive
	 * button only shows a toast. The actions button only closes an open submit screen.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonSubmit:
			openSubmit(view.isActivated());
			break;
		case R.id.buttonBrief:
			applyBottomBarState(currentState == BottomBarState.BRIEF ? BottomBarState.NONE
					: BottomBarState.BRIEF, true);
			break;
		case R.id.buttonActions:
			if (submitIsOpened) {
				closeSubmit();
			}
			break;
		// When one of the menu panels is open, this button closes it. Otherwise it opens the
		// options dialog.
		case R.id.buttonOther:
			if (currentState == BottomBarState.AWARDS
					|| currentState == BottomBarState.PHASE_SUBMISSIONS
					|| currentState == BottomBarState.COMMUNITY_SUBMISSIONS) {
				applyBottomBarState(BottomBarState.NONE, true);
			} else {
				openOtherOptionsMenu();
			}
			break;
		}
	}

	/**
	 * First hides every panel and resets all buttons, then shows the chosen panel, and records the
	 * state last. Hidden panels sit below by their own height when animating. Without animation
	 * they use the screen height, since a view that has not been measured yet reports a height of
	 * 0.
	 */
	private void applyBottomBarState(BottomBarState bottomBarState, boolean animate) {
		int height = getResources().getDisplayMetrics().heightPixels;

		briefButton.setActivated(false);
		briefButton.setText(R.string.brief);
		translation(briefContainer, animate ? briefContainer.getHeight() : height, animate);

		actionsButton.setActivated(submitIsOpened);
		// Outside the panel cases, the actions button is off in submissions mode. In a panel case
		// it is enabled exactly when submit is closed, in every mode.
		actionsButton.setEnabled(!isOpenedFromSubmissions());
		submitButton.setVisibility(submitIsOpened ? View.INVISIBLE : View.VISIBLE);

		otherButton.setActivated(false);
		translation(awardsContainer, animate ? awardsContainer.getHeight() : height, animate);
		translation(mySubmissionsContainer, animate ? mySubmissionsContainer.getHeight() : height,
				animate);
		translation(communitySubmissionsContainer, animate ? communitySubmissionsContainer
				.getHeight() : height, animate);

		switch (bottomBarState) {
		case BRIEF:
			onShowBrief();

			briefButton.setActivated(true);
			briefButton.setText(null);
			translation(briefContainer, 0, animate);

			actionsButton.setEnabled(submitIsOpened ? false : true);
			break;
		case AWARDS:
			onShowAwards();

			otherButton.setActivated(true);
			translation(awardsContainer, 0, animate);

			actionsButton.setEnabled(submitIsOpened ? false : true);
			break;
		case PHASE_SUBMISSIONS:
			onShowPhaseSubmissions();

			otherButton.setActivated(true);
			translation(mySubmissionsContainer, 0, animate);

			actionsButton.setEnabled(submitIsOpened ? false : true);
			break;
		case COMMUNITY_SUBMISSIONS:
			onShowCommunitySubmissions();

			otherButton.setActivated(true);
			translation(communitySubmissionsContainer, 0, animate);

			actionsButton.setEnabled(submitIsOpened ? false : true);
			break;
		}

		currentState = bottomBarState;
	}

	/**
	 * Cancels any running slide first, so an earlier animation cannot overwrite the new position.
	 */
	private static void translation(View v, int y, boolean animate) {
		v.animate().cancel();

		if (animate) {
			v.animate().translationY(y);
		} else {
			v.setTranslationY(y);
		}
	}

	/**
	 * Forwards the result to every child fragment, then handles its own request codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

		switch (requestCode) {
		// Code 3 is the one this class passes when it starts LoginActivity. On success, the
		// validator finishes its pending request and the open panel is refreshed.
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				restrictionValidator.onRequestCompleted();
				updateOpenedContent();
			}
			break;
		// Only raises the flag. onActivityCreated does the actual close.
		case 7:
			if (resultCode == Activity.RESULT_OK) {
				closeSubmitRequested = true;
			}
			break;
		}
	}

	private ErrorDialogFragment.OnErrorDialogListener onErrorDialogListener = new ErrorDialogFragment.OnErrorDialogListener() {

		@Override
		public void onErrorDialogClick(String tag) {
			getFragmentManager().popBackStack();
		}
	};

	/**
	 * Handles choices from the options dialog: three of them slide a panel in, and the others
	 * share or subscribe.
	 */
	private ProjectDetailsDialogFragment.OnProjectDetailsDialogListener onProjectDetailsDialogListener = new ProjectDetailsDialogFragment.OnProjectDetailsDialogListener() {

		@Override
		public void onAwardsSelected() {
			applyBottomBarState(BottomBarState.AWARDS, true);
		}

		@Override
		public void onMySubmissionSelected() {
			applyBottomBarState(BottomBarState.PHASE_SUBMISSIONS, true);
		}

		@Override
		public void onCommunitySubmissionsSelected() {
			applyBottomBarState(BottomBarState.COMMUNITY_SUBMISSIONS, true);
		}

		@Override
		public void onShare() {
			shareProject();
		}

		@Override
		public void onSubscribe() {
			subscribe();
		}
	};

	private void openOtherOptionsMenu() {
		ProjectDetailsDialogFragment fragment = ProjectDetailsDialogFragment.newInstance(projectAlias);
		fragment.setOnProjectDetailsDialogListener(onProjectDetailsDialogListener);
		fragment.show(getChildFragmentManager(), ProjectDetailsDialogFragment.TAG);
	}

	/**
	 * Keeps the helper so that onRequestPermissionsResult can route the permission answer back to
	 * it.
	 */
	public void subscribe() {
		permissionHelper = SubscribeHelper.subscribe(this, null, projectAlias);
	}

	/**
	 * Passes the permission result to the subscribe helper, if any, and to every child fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissionHelper != null) {
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

	/**
	 * Three gates in order: a toast when submission is unsupported, a silent return when an
	 * instant project fails the video module check, and then the validator. The validator opens
	 * the screen through its listener callbacks.
	 */
	private void openSubmit(boolean supportedByMobileApp) {
		if (!supportedByMobileApp) {
			Toast.makeText(getActivity(), R.string.this_feature_is_currently_not_available_,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (isInstantAdProject() && !VideoUtils.checkVideoModuleVersion(getActivity(), 3)) {
			return;
		}

		restrictionValidator.openSubmitScreenRequested(projectAlias, null);
	}

	private void shareProject() {
		SoldevikHelper.shareProject(getActivity(), projectAlias);
		LogEventHelper.logProjectDetailsShare(projectAlias);
	}

	/**
	 * Posting delays showing the dialog until a later pass of the message loop, instead of showing
	 * it inside the caller.
	 */
	protected void attachNdaDialogFragment() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NdaDialogFragment dialog = NdaDialogFragment.getInstance(projectAlias);
				dialog.setOnNdaDialogListener(ProjectDetailsFragment.this);
				dialog.show(getChildFragmentManager(), "NdaDialogFragment");
			}
		});
	}

	/**
	 * Submissions mode passes the submission code along with the alias. submitIsOpened is set
	 * before applyBottomBarState so the bar hides the submit button.
	 */
	private void attachSubmitFragment() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				if (isOpenedFromSubmissions()) {
					transaction.add(R.id.submitContainer,
							SubmitFragment.newInstance(submissionCode, projectAlias));
				} else {
					transaction.add(R.id.submitContainer, SubmitFragment.newInstance(projectAlias));
				}
				transaction.commit();
				submitIsOpened = true;

				applyBottomBarState(BottomBarState.NONE, true);
			}
		});
	}

	/**
	 * Same pattern as attachSubmitFragment, but it adds a SequenceFragment, and only outside
	 * submissions mode.
	 */
	private void attachSequenceFragment() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				if (!isOpenedFromSubmissions()) {
					transaction.add(R.id.submitContainer, SequenceFragment.newInstance(projectAlias));
				}
				transaction.commit();
				submitIsOpened = true;

				applyBottomBarState(BottomBarState.NONE, true);
			}
		});
	}

	/**
	 * Same pattern again, with a StreamingFragment for streaming instant projects.
	 */
	private void attachStreamingFragment() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				if (!isOpenedFromSubmissions()) {
					transaction.add(R.id.submitContainer, StreamingFragment.newInstance(projectAlias));
				}
				transaction.commit();
				submitIsOpened = true;

				applyBottomBarState(BottomBarState.NONE, true);
			}
		});
	}

	/**
	 * Runs through a FragmentTransactionInvoker that uses this fragment's handler. In submissions
	 * mode the whole details screen is popped from the parent. Otherwise the child back stack is
	 * emptied first (inclusive pop with a null name) and the submit fragment is removed.
	 */
	void closeSubmit() {
		new FragmentTransactionInvoker(handler) {

			@Override
			public void onInvokeTransaction() {
				if (isOpenedFromSubmissions()) {
					getFragmentManager().popBackStack();
				} else {
					FragmentManager fragmentManager = getChildFragmentManager();
					fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					transaction.remove(fragmentManager.findFragmentById(R.id.submitContainer)).commit();

					submitIsOpened = false;

					applyBottomBarState(BottomBarState.NONE, false);
				}
			}
		}.run();
	}

	/**
	 * Returns early on an empty adapter, since getItem needs a loaded list. Instant projects
	 * replace the icon and use broadcast or record text depending on the sub-type.
	 */
	private void updateFooterBar() {
		if (adapter.getCount() == 0) {
			return;
		}
		Project project = adapter.getItem(projectPosition);

		boolean loggedIn = AuthManager.getInstance().isLoggedIn();

		boolean announcingSoon = SoldevikHelper.isAnnouncingSoon(getActivity(), loggedIn, project);

		SoldevikHelper.updateSubmitButton(submitButton, announcingSoon, project);
		if (isInstantAdProject()) {
			submitButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_project_submit_video, 0, 0, 0);

			boolean streamingProject = SoldevikHelper.isStreamingProject(project.getSubType());
			submitButton.setText(streamingProject ? R.string.broadcast : R.string.record);
		}
	}

	/**
	 * Refreshes only the panel that is open. NONE does nothing.
	 */
	private void updateOpenedContent() {
		switch (currentState) {
		case BRIEF:
			onShowBrief();
			break;
		case AWARDS:
			onShowAwards();
			break;
		case PHASE_SUBMISSIONS:
			onShowPhaseSubmissions();
			break;
		case COMMUNITY_SUBMISSIONS:
			onShowCommunitySubmissions();
			break;
		}
	}

	/**
	 * The content comes from the first source available: a restriction message, then the prepared
	 * brief (without the extra stylesheet), then loading or error text. The stylesheet link
	 * resolves against the asset base URL passed to loadDataWithBaseURL.
	 */
	private void onShowBrief() {
		LogEventHelper.logProjectBrief(projectAlias);

		Project project = adapter.getItem(projectPosition);
		String data = null;
		boolean applyCustomStyle = true;

		if (project != null) {
			String msg = RestrictionHelper.getRestrictionMessage(getActivity(), project);
			if (msg != null) {
				data = msg;
			} else if (project.getDescription() != null) {
				data = SoldevikHelper.prepareBrief(getActivity(), project);
				applyCustomStyle = false;
			}
		}

		if (data == null) {
			// "Loading" while an update for this alias is pending or the database data is not yet
			// final. Otherwise the update is taken to have failed.
			if (contains(updateRequestAliasMap, projectAlias) || !itemsFetchedFromDB) {
				data = getString(R.string.loading_);
			} else {
				data = getString(R.string.cann_t_update_brief_infromation);
			}
		}

		if (applyCustomStyle) {
			data = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" + data;
		}

		// The content's hash is kept in the view tag, so identical content does not reload the
		// WebView.
		int hash = data.hashCode();

		if (briefWebView.getTag() == null || !briefWebView.getTag().equals(hash)) {
			briefWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8",
					null);
			briefWebView.setTag(hash);
		}
	}

	/**
	 * Same precedence as the brief: a restriction message, then the phase list, then loading or
	 * failure text. A message hides the list and shows it in the empty view.
	 */
	private void onShowAwards() {
		LogEventHelper.logProjectAwards(projectAlias);

		Project project = adapter.getItem(projectPosition);
		boolean showContent = false;
		String message = null;

		if (project != null) {
			String msg = RestrictionHelper.getRestrictionMessage(getActivity(), project);
			if (msg != null) {
				message = msg;
			} else if (project.getPhases().size() != 0) {
				showContent = true;
			}
		}

		if (!showContent && message == null) {
			if (contains(updateRequestAliasMap, projectAlias) || !itemsFetchedFromDB) {
				message = getString(R.string.loading_);
			} else {
				message = getString(R.string.cann_t_update_awards_infromation);
			}
		}

		if (message != null) {
			emptyTextView.setText(Html.fromHtml(message));
			// The cast picks the ExpandableListAdapter overload. Clearing the tag forces a rebuild
			// the next time phases are shown.
			awardsListView.setAdapter((ExpandableListAdapter) null);
			awardsListView.setTag(null);
		} else {
			List<Phase> phases;
			boolean leftField;

			if (project != null) {
				phases = project.getPhases();
			} else {
				phases = new ArrayList<Phase>();
			}

			if (project != null) {
				leftField = project.getLeftField();
			} else {
				leftField = false;
			}

			// Sums the hashes of the phases' JSON, so unchanged phases keep the current adapter.
			// Example: phase hashes 10 and 20 give a tag of 30.
			int hash = 0;
			for (int i = 0; i < phases.size(); ++i) {
				hash += phases.get(i).getJson().hashCode();
			}

			if (awardsListView.getTag() == null || !awardsListView.getTag().equals(hash)) {
				AwardListAdapter awAdapter = new AwardListAdapter(getActivity(), phases,
						R.layout.awards_group, R.layout.awards_future_item,
						R.layout.awards_awarded_item, leftField);

				awardsListView.setAdapter(awAdapter);
				PinnedGroupItemHelper.addPinnedGroups(awardsListView, awAdapter, pinnedGroupView);

				awardsListView.setTag(hash);
			}
		}
	}

	/**
	 * Needs a current phase. The child fragment is created on first show, and later shows only
	 * pass it the new phase code.
	 */
	private void onShowPhaseSubmissions() {
		Project project = adapter.getItem(projectPosition);

		if (project != null) {
			CurrentPhase currentPhase = project.getCurrentPhase();

			if (currentPhase != null) {
				String phaseCode = currentPhase.getCode();

				FragmentManager childFragmentManager = getChildFragmentManager();
				PhaseSubmissionsFragment fragment = (PhaseSubmissionsFragment) childFragmentManager
						.findFragmentById(R.id.phaseSubmissionsContainer);

				if (fragment == null) {
					fragment = PhaseSubmissionsFragment.newInstance(phaseCode);

					childFragmentManager.beginTransaction()
							.add(R.id.phaseSubmissionsContainer, fragment).commit();
				} else {
					fragment.setPhaseCode(phaseCode);
				}
			}
		}
	}

	/**
	 * Same reuse rule as phase submissions, but an existing fragment receives the whole project.
	 */
	private void onShowCommunitySubmissions() {
		Project project = adapter.getItem(projectPosition);

		if (project != null) {
			CurrentPhase currentPhase = project.getCurrentPhase();

			if (currentPhase != null) {
				String phaseCode = currentPhase.getCode();

				FragmentManager childFragmentManager = getChildFragmentManager();
				CommunitySubmissionsFragment fragment = (CommunitySubmissionsFragment) childFragmentManager
						.findFragmentById(R.id.communitySubmissionsContainer);

				if (fragment == null) {
					fragment = CommunitySubmissionsFragment.newInstance(
							projectAlias, phaseCode);
					childFragmentManager
							.beginTransaction()
							.add(R.id.communitySubmissionsContainer, fragment)
							.commit();
				} else {
					fragment.setProject(project);
				}
			}
		}
	}

	/**
	 * Cancelling the progress dialog cancels the single-project request and leaves the details
	 * screen.
	 */
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			serviceHelper.cancelRequest(dedicatedProjectRequestId);

			getFragmentManager().popBackStack();
		}
	};

	/**
	 * The validator calls these after its checks. Login and missing-info flows use request code 3,
	 * which onActivityResult handles.
	 */
	private RestrictionValidator.OnRestrictionValidatorListener onRestrictionValidatorListener
	= new RestrictionValidator.OnRestrictionValidatorListener() {

		@Override
		public void onOpenSubmitScreenAllowed() {
			// Instant projects go to streaming or sequence capture depending on the current
			// project's sub-type. All other projects use the standard submit screen.
			if (isInstantAdProject()) {
                if (SoldevikHelper.isStreamingProject(adapter.getItem(projectPosition).getSubType())) {
                    attachStreamingFragment();
                } else {
                    attachSequenceFragment();
                }
			} else {
				attachSubmitFragment();
			}
		}

		@Override
		public void onShowNdaAllowed() {
			attachNdaDialogFragment();
		}

		@Override
		public void onFinalSubmitToServerAllowed() {
		}

		@Override
		public void onLoginRequired() {
			startActivityForResult(new Intent(getActivity(), LoginActivity.class), 3);
		}

		@Override
		public void onNdaRequired() {
			attachNdaDialogFragment();
		}

		@Override
		public void onMissingInfoRequired() {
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

	/**
	 * Also reached from the NDA links in the brief WebView. The validator decides whether the
	 * dialog may open.
	 */
	@Override
	public void onShowNdaDialog(String projectAlias) {
		restrictionValidator.ndaRequested(projectAlias, null);
	}

	@Override
	public void onShowMissingInfoDialog() {
		startActivityForResult(LoginActivity.createIntent(getActivity(), true), 3);
	}

	/**
	 * Refreshes the pages and the open panel so NDA-gated content appears, then lets the validator
	 * finish its pending request.
	 */
	@Override
	public void onNdaAccepted(String projectAlias, boolean acceptanceRestored) {
		adapter.notifyDataSetChanged();
		updateOpenedContent();

		restrictionValidator.onRequestCompleted();
	}

	/**
	 * Returns true when the press was used: popping a child back stack entry or closing submit.
	 */
	@Override
	public boolean onUpPressed() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();

			applyBottomBarState(BottomBarState.NONE, true);
		} else if (submitIsOpened) {
			closeSubmit();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Back first closes a panel, then offers itself to the submit child, then closes submit. Only
	 * when none of these apply does it cancel every pending update and let the activity handle
	 * back.
	 */
	@Override
	public boolean onBackPressed() {
		if (currentState != BottomBarState.NONE) {
			applyBottomBarState(BottomBarState.NONE, true);
		} else if (submitIsOpened && !isOpenedFromSubmissions()) {
			Fragment childFragment = getChildFragmentManager()
					.findFragmentById(R.id.submitContainer);

			if (!(childFragment instanceof MainActivity.OnBackListener)
					|| !((MainActivity.OnBackListener) childFragment).onBackPressed()) {
				closeSubmit();
			}
		} else {
			cancelAllTasks();
			return false;
		}
		return true;
	}

	/**
	 * The spinner reflects only the pending update map.
	 */
	private void updateSpinnerState() {
		boolean active = updateRequestAliasMap.size() != 0;

		getActivity().setProgressBarIndeterminateVisibility(active);
	}

	/**
	 * The adapter reports whether the login state changed. Only a change to logged in cancels
	 * pending updates, reloads the list and refreshes the bar.
	 */
	private void updateListAfterLoginLogout() {
		boolean loggedIn = AuthManager.getInstance().isLoggedIn();

		if (adapter.setLoggedIn(loggedIn)) {
			// login/logout
			if (loggedIn) {
				cancelAllTasks();

				getLoaderManager().getLoader(LOADER_ID).onContentChanged();

				updateFooterBar();
				updateSpinnerState();
			}
		}
	}

	/**
	 * Cancels by key and then clears the map, so no result can come back for these ids through
	 * this fragment.
	 */
	private void cancelAllTasks() {
		for (int i = 0; i < updateRequestAliasMap.size(); ++i) {
			serviceHelper.cancelRequest(updateRequestAliasMap.keyAt(i));
		}

		updateRequestAliasMap.clear();
	}

	/**
	 * Sends at most one update per alias at a time, and none for projects already flagged as
	 * updated. The alias is stored under the new id for the spinner and the panel messages.
	 */
	private void tryUpdateProject(int position) {
		Project item = adapter.getItem(position);
		String alias = item.getAlias();
		if (!item.getTagUpdated()) {
			if (!contains(updateRequestAliasMap, alias)) {
				int requestId = serviceHelper.updateProject(alias, manager.getRevision());

				updateRequestAliasMap.put(requestId, alias);
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}
	}

	/**
	 * Linear scan over the values. value must be non-null, because equals is called on it.
	 */
	private static boolean contains(SparseArray<String> sparseArray, String value) {
		for (int i = 0; i < sparseArray.size(); ++i) {
			if (value.equals(sparseArray.valueAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the alias from ResultKeeper, starts the loader for it, then opens the awards panel or,
	 * in submissions mode, the submit flow.
	 */
	private void initFetchingProjectByAlias() {
		projectAlias = ResultKeeper.getInstance().getProjectAlias();

		getLoaderManager().initLoader(LOADER_ID, null, this);
		if (openAwards) {
			applyBottomBarState(BottomBarState.AWARDS, true);
		} else if (isOpenedFromSubmissions()) {
			openSubmit(true);
		}
	}

	/**
	 * The dialog is cancellable, and its cancel listener ends the tracked request.
	 */
	private void showProgressDialog(int requestId) {
		ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(requestId,
				getString(R.string.getting_project), getString(R.string.please_wait_), true, true);
		fragment.setOnCancelListener(onCancelListener);
		fragment.show(getChildFragmentManager(), ProgressDialogFragment.TAG);
	}

	/**
	 * onActivityCreated tests this mode before the notification mode.
	 */
	private boolean isOpenedFromSubmissions() {
		return submissionCode != null;
	}

	private boolean isOpenedFromNotifications() {
		return phaseCode != null;
	}

	private boolean isInstantAdProject() {
		return projectType == ProjectType.SOLDEVIK_INSTANT;
	}

	/**
	 * Both single-project modes query by alias. Group mode queries by the group and ignores the
	 * alias.
	 */
	@Override
	public Loader<LazyList<Project>> onCreateLoader(int id, Bundle args) {
		return isOpenedFromNotifications() ? new LazyListLoader(getActivity(), null, projectAlias)
				: isOpenedFromSubmissions() ? new LazyListLoader(getActivity(), null,
				projectAlias) : new LazyListLoader(getActivity(), projectGroup, null);

	}

	/**
	 * Owns the current lazy list and closes any list it replaces or drops, following the usual
	 * AsyncTaskLoader delivery and reset pattern.
	 */
	private static class LazyListLoader extends AsyncTaskLoader<LazyList<Project>> {

		private LazyList<Project> lazyList;

		private ProjectGroup group;
		private String projectAlias;
		private DataManager dataManager;

		public LazyListLoader(Context context, ProjectGroup group, String projectAlias) {
			super(context);

			this.group = group;
			this.projectAlias = projectAlias;

			SoldevikApplication app = SoldevikApplication.getInstance();
			dataManager = app.getDataManager();
		}

		@Override
		public LazyList<Project> loadInBackground() {
			// Group mode fetches by the group's tag section. The other modes fetch by alias.
			return group != null ? dataManager.fetchProjectsByKey(group.getTagSection())
					: dataManager.fetchProjectsByAlias(projectAlias);
		}

		/**
		 * Called when there is new data to deliver to the client. The super
		 * class will take care of delivering it; the implementation here just
		 * adds a little more logic.
		 */
		@Override
		public void deliverResult(LazyList<Project> lazyList) {
			if (isReset()) {
				// An async query came in while the loader is reset. We
				// don't need the result.
				if (lazyList != null) {
					lazyList.close();
				}
			} else {
				// The old list is kept until the new one has been handed on, so the client never
				// holds a closed list.
				LazyList<Project> oldList = this.lazyList;
				this.lazyList = lazyList;

				if (isStarted()) {
					// If the Loader is currently started, we can immediately
					// deliver its results.
					super.deliverResult(lazyList);
				}

				// Release the previous list now that the new one is in use.
				if (oldList != null && oldList != lazyList && !oldList.isClosed()) {
					oldList.close();
				}
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			if (lazyList != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(lazyList);
			}

			if (takeContentChanged() || lazyList == null) {
				// If the data has changed since the last time it was
				// loaded or is not currently available, start a load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(LazyList<Project> lazyList) {
			if (lazyList != null && !lazyList.isClosed()) {
				// The load has been canceled, so we should release the
				// resources associated with 'lazyList'.
				lazyList.close();
			}
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			if (lazyList != null && !lazyList.isClosed()) {
				lazyList.close();
			}
			// Clearing the list makes the next onStartLoading run a fresh load.
			lazyList = null;
		}

	}

	/**
	 * Hands the list to the pager, clamps the position, and syncs the type, the bar, the neighbour
	 * updates and the open panel.
	 */
	@Override
	public void onLoadFinished(Loader<LazyList<Project>> loader, LazyList<Project> data) {
		adapter.changeLazyList(data);
		adapter.notifyDataSetChanged();

		itemsFetchedFromDB = true;
		int count = data.size();

		// Example: with 3 items and position 5, the position becomes 2 and the alias switches to
		// that project. With 0 items it becomes -1, which shows a toast and pops the screen. The
		// pop is posted because a transaction cannot be committed inside onLoadFinished.
		if (count <= projectPosition) {
			projectPosition = count - 1;

			if (projectPosition < 0) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.project_is_not_available_,
								Toast.LENGTH_LONG).show();

						getFragmentManager().popBackStack();
					}
				});

				return;
			}

			projectAlias = adapter.getItem(projectPosition).getAlias();
		}

		// The listener is detached so this programmatic selection does not run onPageSelected's
		// logging and updates.
		pager.setOnPageChangeListener(null);
		pager.setCurrentItem(projectPosition, false);
		pager.setOnPageChangeListener(this);

		projectType = ProjectType
				.valueOf(adapter.getItem(projectPosition).getProjectType());

		applyBottomBarState(currentState, false);

		// In submissions mode the shown project is not refreshed, and neither are its neighbours.
		if (!isOpenedFromSubmissions()) {
			tryUpdateProject(projectPosition);

			if (projectPosition > 0) {
				tryUpdateProject(projectPosition - 1);
			}

			if (projectPosition < adapter.getCount() - 1) {
				tryUpdateProject(projectPosition + 1);
			}
		}

		// Runs after the position and type are final, since all three read the current project.
		updateFooterBar();
		updateOpenedContent();
		updateSpinnerState();
	}

    @Override
	public void onLoaderReset(Loader<LazyList<Project>> loader) {

	}
}
