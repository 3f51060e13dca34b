/*
 * Hosts the app's main screen: a sliding side menu plus one content frame into which each
 * top-level screen fragment is swapped, with no back stack kept between screens. onCreate builds
 * the menu and action bar and restores saved request ids and flags. onPostCreate wires the menu
 * views and picks the first screen. onResume registers this activity with the shared ServiceHelper
 * and reconciles login state and pending requests. onServiceResult then reacts to notification,
 * logout, user and custom-page results by command class. The int request-id fields are shared
 * state in which 0 means nothing is outstanding, and most are carried through recreation in the
 * saved-instance Bundle.
 */
package com.soldevik.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.CustomPage;
import com.soldevik.service.ResultKeeper;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.CustomPagesCommand;
import com.soldevik.service.command.LogoutCommand;
import com.soldevik.service.command.MarkNotificationCommand;
import com.soldevik.service.command.NotificationsCommand;
import com.soldevik.service.command.UserCommand;
import com.soldevik.service.command.data.ParcelableListContainer;
import com.soldevik.ui.fragment.CustomPageFragment;
import com.soldevik.ui.fragment.HowSoldevikWorksFragment;
import com.soldevik.ui.fragment.MySoldevikFragment;
import com.soldevik.ui.fragment.NotificationsFragment;
import com.soldevik.ui.fragment.ProjectDetailsFragment;
import com.soldevik.ui.fragment.ProjectListFragment;
import com.soldevik.ui.fragment.SubmissionsFragment;
import com.soldevik.ui.fragment.SoldevikMenuFragment;
import com.soldevik.ui.fragment.dialog.ContestRulesDialogFragment;
import com.soldevik.ui.fragment.dialog.ErrorDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.fragment.dialog.TermsAndConditionsDialogFragment;
import com.soldevik.util.FontHelper;
import com.soldevik.util.FragmentTransactionInvoker;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.PermissionHelper;
import com.soldevik.util.SubscribeHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.util.ArrayList;

/**
 * Also listens for cancellation of the Play Services error dialog, back stack changes (to swap the
 * menu and back buttons), service results while resumed, and clicks on the session-expired error
 * dialog.
 */
public class MainActivity extends FragmentActivity implements
		DialogInterface.OnCancelListener, FragmentManager.OnBackStackChangedListener,
		BaseServiceHelper.OnServiceResultListener, ErrorDialogFragment.OnErrorDialogListener{
	protected static final String TAG = "MainActivity";

	/**
	 * Intent extra keys written by createIntent and read back in onPostCreate for a fresh launch
	 * or in onNewIntent for a running instance.
	 */
	private static final String NOTIFICATION_CODE = "notificationCode";
	private static final String PHASE_CODE = "phaseCode";
	private static final String NOTIFICATION_NAME = "notificationName";

	/**
	 * Public request codes for use elsewhere; within this class only the two Drive codes are
	 * handled in onActivityResult, and the calendar code is passed to PermissionHelper.
	 */
	public static final int LOGIN_OR_MISSING_INFO_REQUEST_CODE = 3;
	public static final int SELECT_WINNING_SUBMISSION_REQUEST_CODE = 4;
	public static final int CAPTURE_VIDEO_REQUEST_CODE = 5;
	public static final int PICK_VIDEO_REQUEST_CODE = 6;
	public static final int CLOSE_SUBMIT_REQUEST_CODE = 7;
	public static final int DBX_CHOOSER_REQUEST_CODE = 8;
	public static final int RESOLVE_DRIVE_CONNECTION_REQUEST_CODE = 9;
	public static final int DRIVE_OPENER_CONNECTION_REQUEST_CODE = 10;
	public static final int CALENDAR_PERMISSION_REQUEST_CODE = 11;
	public static final int STORAGE_PERMISSION_REQUEST_CODE = 12;
	public static final int CAMERA_PERMISSION_REQUEST_CODE = 13;
	public static final int BROADCASTING_CAMERA_REQUEST_CODE = 14;

	/**
	 * Used when a screen needs login: LoginActivity is started for result, and onActivityResult
	 * opens the matching screen again on RESULT_OK.
	 */
	private static final int NOTIFICATIONS_REQUEST_CODE = 0;
	private static final int MY_SUBMISSIONS_REQUEST_CODE = 1;
	private static final int MY_SOLDEVIK_REQUEST_CODE = 2;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 100;



	/**
	 * Fragment tags let each show method find an existing screen and reuse it instead of adding a
	 * duplicate.
	 */
	private static final String NOTIFICATIONS_TAG = "notifications";
	private static final String PROJECT_LIST_TAG = "project_list";
	private static final String MY_SUBMISSIONS_TAG = "my_submissions";
	private static final String MY_SOLDEVIK_TAG = "my_soldevik";
	private static final String HOW_SOLDEVIK_WORKS_TAG = "how_soldevik_works";
	private static final String TERMS_AND_CONDITIONS_TAG = "terms_and_conditions";
	private static final String CONTEST_RULES_TAG = "contest_rules";
	private static final String EXPIRED_DIALOG_TAG = "expired_dialog";



	/**
	 * Keys for the saved-instance Bundle, written in onSaveInstanceState and read in onCreate and
	 * onPostCreate.
	 */
	private static final String LOGGED_IN = "loggedIn";
	private static final String ACTIVATED_BUTTON = "activated_button";
	private static final String CUSTOM_PAGES = "customPages";
	private static final String USER_REQUEST_ID = "userRequestId";
	private static final String NOTIFICATIONS_REQUEST_ID = "notificationsRequestId";
	private static final String LOGOUT_REQUEST_ID = "logoutRequestId";
	private static final String REGISTER_GCM_REQUEST_ID = "registerGCMRequestId";

	private static final String UPDATE_GOOGLE_PLAY_SERVICES_SHOWN = "updateGooglePlayServicesShown";

	private static final String PERMISSION_HELPER = "permissionHelper";

	private SlidingMenu menu;
	private Button loginbutton;
	private ViewGroup buttonsGroup;
	private TextView notificationCountTextView;
	private ArrayList<CustomPage> customPages;
	private ServiceHelper serviceHelper;
	private DataManager manager;
	/**
	 * Ids returned by ServiceHelper calls, matched against Request.requestId in onServiceResult; 0
	 * means none pending. customPagesRequestId is not saved, so after recreation it starts at 0
	 * and onResume asks for pages again if logged in.
	 */
	private int notificationsRequestId = 0;
	private int registerGCMRequestId = 0;
	/**
	 * Keeps the Play Services update dialog to at most one showing per activity instance,
	 * including across recreation since it is saved.
	 */
	private boolean updateGooglePlayServicesShown = false;
	private int userRequestId = 0;
	private int logoutRequestId = 0;
	private int customPagesRequestId = 0;
	/**
	 * Together with the tag lookup in onServiceResult, stops a second session-expired dialog from
	 * stacking; cleared in onErrorDialogClick.
	 */
	private boolean expiredDialogShown;
	private View menuButton;
	private View backButton;
	@Deprecated
	private boolean loggedIn;
	/**
	 * Created per calendar-permission request and parceled into saved state so
	 * onRequestPermissionsResult still reaches it after recreation.
	 */
	private PermissionHelper permissionHelper;


	/**
	 * The data URI's authority is push.com, which is exactly the branch onNewIntent takes when
	 * this intent reaches a running instance.
	 */
	public static Intent createIntent(Context context, String notificationCode, String phaseCode, String notificationName) {
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra(NOTIFICATION_CODE, notificationCode);
		i.putExtra(PHASE_CODE, phaseCode);
		i.putExtra(NOTIFICATION_NAME, notificationName);
		i.setData(Uri.parse("com.soldevik.main://push.com"));
		return i;
	}

	/**
	 * Flow for the calendar account button: if both calendar permissions are granted the account
	 * chooser opens, otherwise a long toast explains the denial.
	 */
	private PermissionHelper.OnPermissionHelperListener calendarPermissionHelperListener = new PermissionHelper.OnPermissionHelperListener() {
		@Override
		public boolean onRequestPermissionsAllowed() {
			return true;
		}

		@Override
		public void onPermissionGranted(String[] permissions) {
			// Both chooser callbacks are empty, so the dialog's own handling is the whole effect
			// of choosing or cancelling.
			SubscribeHelper.showChooseAccountDialog(MainActivity.this,
					new SubscribeHelper.OnAccountChosenListener() {
						@Override
						public void onAccountChosen(long feedId) {

						}

						@Override
						public void onCancel() {

						}
					});
		}

		@Override
		public void onPermissionDenied(String[] permissions) {
			Toast.makeText(MainActivity.this, R.string.calendar_permission_not_granted, Toast.LENGTH_LONG).show();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		// The left-hand menu opens by dragging from the screen margin; SLIDING_WINDOW attaches it
		// to the whole window, so the action bar slides with the content.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu_frame);

		// Added only on first creation; after recreation the fragment manager restores the menu
		// fragment itself, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, new SoldevikMenuFragment(), "menu")
			.commit();
		}

		configureActionBar();

		serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
		manager = SoldevikApplication.getInstance().getDataManager();

		// Fresh start reads login state and immediately fetches notifications from the DataManager
		// revision; on recreation every id and flag comes back from the Bundle instead.
		if (savedInstanceState == null) {
			loggedIn = AuthManager.getInstance().isLoggedIn();
			if (loggedIn) {
				notificationsRequestId = serviceHelper.getNotifications(manager.getRevision());
			}
		} else {
			userRequestId = savedInstanceState.getInt(USER_REQUEST_ID);
			notificationsRequestId = savedInstanceState.getInt(NOTIFICATIONS_REQUEST_ID);
			logoutRequestId = savedInstanceState.getInt(LOGOUT_REQUEST_ID);
			registerGCMRequestId = savedInstanceState.getInt(REGISTER_GCM_REQUEST_ID);
			loggedIn = savedInstanceState.getBoolean(LOGGED_IN);
			updateGooglePlayServicesShown = savedInstanceState.getBoolean(UPDATE_GOOGLE_PLAY_SERVICES_SHOWN);
			customPages = savedInstanceState.getParcelableArrayList(CUSTOM_PAGES);

			// The restored helper gets the calendar listener attached again so a pending
			// permission answer lands in the same flow.
			permissionHelper = savedInstanceState.getParcelable(PERMISSION_HELPER);
			if (permissionHelper != null) {
				permissionHelper.setOnPermissionHelperListener(
						calendarPermissionHelperListener);
			}
		}

		// Registration runs on every creation; checkAndRegisterGCM itself skips it when logged
		// out, already registered or already pending.
		checkAndRegisterGCM();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		loginbutton = (Button) menu.findViewById(R.id.buttonLogin);
		notificationCountTextView = (TextView) menu.findViewById(R.id.textViewNotificationCount);

		buttonsGroup = (ViewGroup) menu.findViewById(R.id.soldevik_menu_buttons);
		// Applies the normal typeface to direct Button children and to TextViews one level down
		// inside nested groups; deeper views are not touched.
		for (int i = 0; i < buttonsGroup.getChildCount(); i++) {
			final View v = buttonsGroup.getChildAt(i);
			if (v instanceof Button) {
				FontHelper.setTypeface(this, (Button) v, FontHelper.NORMAL);
			} else if (v instanceof ViewGroup){
				ViewGroup g = (ViewGroup) v;
				for (int j = 0; j < g.getChildCount(); j++) {
					final View v2 = g.getChildAt(j);
					if (v2 instanceof TextView) {
						FontHelper.setTypeface(this, (TextView) v2, FontHelper.NORMAL);
					}
				}
			}
		}

		// Builds custom page buttons from the restored list; on first launch the list is null, so
		// the container is hidden.
		updateCustomPages();

		// Only a fresh launch chooses the first screen: notifications with push details when
		// launched from a push intent, otherwise the project list. After recreation the fragment
		// manager restores the content and only the menu highlight is reapplied.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			if (intent.hasExtra(NOTIFICATION_CODE)) {
				final String notificationUid = intent.getStringExtra(NOTIFICATION_CODE);
				final String notificationPhase = intent.getStringExtra(PHASE_CODE);
				final String notificationType = intent.getStringExtra(NOTIFICATION_NAME);
				showNotifications(notificationUid, notificationPhase, notificationType);
				LogEventHelper.logNotificationsPushOpen(notificationUid);
			} else {
				showProjectList();
			}
		} else {
			final int id = savedInstanceState.getInt(ACTIVATED_BUTTON);
			setButtonActive(buttonsGroup, id);
		}
		updateNotificationsBadge();

		// LinkMovementMethod is needed for the anchors produced by Html.fromHtml to respond to
		// taps.
		final TextView textView = (TextView) menu.findViewById(R.id.textViewContestRules);
		textView.setText(Html.fromHtml(getString(R.string.contest_rules_linkable, "com.soldevik")));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		FontHelper.setTypeface(this, textView, FontHelper.NORMAL);
		final TextView termsTextView = (TextView) menu.findViewById(R.id.textViewTerms);
		termsTextView.setText(Html.fromHtml(getString(R.string.terms_and_conditions_linkable, "com.soldevik")));
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		FontHelper.setTypeface(this, termsTextView, FontHelper.NORMAL);

		final TextView usingFFMpegTextView = (TextView) menu.findViewById(R.id.textViewUsingFFmpeg);
		FontHelper.setTypeface(this, usingFFMpegTextView, FontHelper.NORMAL);
		final String version = getString(R.string.version_s, AuthManager.getInstance().getVersionName());
		final TextView versionInfo = (TextView) menu.findViewById(R.id.textViewVersion);
		versionInfo.setText(version);
		FontHelper.setTypeface(this, versionInfo, FontHelper.NORMAL);

		// Tapping it starts the calendar permission check, which also closes the menu.
		Button btn = (Button) menu.findViewById(R.id.buttonChooseAccount);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openChooseCalendarAccountDialog();
			}
		});
		FontHelper.setTypeface(this, btn, FontHelper.NORMAL);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Routes by the URI authority; a missing URI or any host not listed here does nothing.
		final Uri uri = intent.getData();
		if (uri != null) {
			final String host = uri.getEncodedAuthority();
			if ("nda.com".equals(host)) {
				final String alias = uri.getQueryParameter("alias");
				// NDA and missing-info requests are delegated to the current content fragment, and
				// ignored if it does not implement OnShowDialogListener.
				showNdaDialog(alias);
			} else if ("birthday.com".equals(host)) {
				showMissingInfoDialog();
			} else if ("login.com".equals(host)) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if ("push.com".equals(host)) {
				final String notificationUid = intent.getStringExtra(NOTIFICATION_CODE);
				final String notificationPhase = intent.getStringExtra(PHASE_CODE);
				final String notificationType = intent.getStringExtra(NOTIFICATION_NAME);

				// The transaction goes through FragmentTransactionInvoker with a Handler, the same
				// route onActivityResult uses for the notifications screen.
				new FragmentTransactionInvoker(new Handler()) {

					@Override
					public void onInvokeTransaction() {
						showNotifications(notificationUid, notificationPhase, notificationType);
					}
				}.run();

				LogEventHelper.logNotificationsPushOpen(notificationUid);
			} else if ("contest.com".equals(host)) {
				// Contest rules and terms replace the content, then toggle the menu.
				showContestRules();
				menu.toggle();
			} else if ("terms.com".equals(host)) {
				showTermsAndConditions();
				menu.toggle();
			}
			intent.getData().toString();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Everything written here is read back in onCreate, except the active button id, which
		// onPostCreate applies once the menu views exist.
		outState.putInt(ACTIVATED_BUTTON, getActiveButtonId(buttonsGroup));
		outState.putParcelableArrayList(CUSTOM_PAGES, customPages);
		outState.putInt(USER_REQUEST_ID, userRequestId);
		outState.putInt(NOTIFICATIONS_REQUEST_ID, notificationsRequestId);
		outState.putInt(LOGOUT_REQUEST_ID, logoutRequestId);
		outState.putInt(REGISTER_GCM_REQUEST_ID, registerGCMRequestId);

		outState.putBoolean(LOGGED_IN, loggedIn);
		outState.putBoolean(UPDATE_GOOGLE_PLAY_SERVICES_SHOWN, updateGooglePlayServicesShown);
		outState.putParcelable(PERMISSION_HELPER, permissionHelper);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogEventHelper.logWelcomeStartActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Results are delivered only while resumed, so anything that finished while paused is
		// found below by checking isPending for each stored id.
		serviceHelper.addListener(this);

		// A change made elsewhere, such as in LoginActivity, is applied here; for example logging
		// in raises b to true, which fetches notifications and registers GCM.
		final boolean b = AuthManager.getInstance().isLoggedIn();
		if (loggedIn != b) {
			loggedIn = b;
			updateAfterLoginLogout();
		}

		loginbutton.setText(loggedIn ? R.string.logout : R.string.login);

		// A notifications request that completed while paused leaves fresh counts in the
		// DataManager, so the badge is refreshed here.
		if (notificationsRequestId != 0) {
			if (!serviceHelper.isPending(notificationsRequestId)) {
				notificationsRequestId = 0;
				updateNotificationsBadge();
			}
		}

		// A finished user request is cleared; with none outstanding and logged in, a new one
		// starts, so the user is fetched again on resume whenever none is pending.
		if (userRequestId != 0) {
			if (!serviceHelper.isPending(userRequestId)) {
				userRequestId = 0;
			}
		} else {
			if (loggedIn) {
				userRequestId = serviceHelper.getUser();
			}
		}

		if (logoutRequestId != 0) {
			if (!serviceHelper.isPending(logoutRequestId)) {
				logoutRequestId = 0;
			}
		}

		if (customPagesRequestId != 0) {
			if (!serviceHelper.isPending(customPagesRequestId)) {
				customPagesRequestId = 0;
			}
		}

		// Custom pages are re-requested on every resume while logged in, unless a request is still
		// pending.
		if (loggedIn) {
			if (customPagesRequestId == 0) {
				customPagesRequestId = serviceHelper.getCustomPages();
			}
		}
		// An expired-session dialog restored by the fragment manager needs this activity set again
		// as its listener so its button still reaches onErrorDialogClick.
		Fragment f = getSupportFragmentManager().findFragmentByTag(EXPIRED_DIALOG_TAG);
		if (f instanceof ErrorDialogFragment) {
			((ErrorDialogFragment)f).setOnErrorDialogListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with addListener in onResume, so no results are delivered while paused.
		serviceHelper.removeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		LogEventHelper.logWelcomeStopActivity();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// The home item opens or closes the side menu.
		case android.R.id.home:
			menu.toggle();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	};

	@Override
	public void onServiceResult(Request request, int resultCode, Result result) {
		// The notifications id is cleared only if it matches, but any successful notifications
		// result refreshes the badge, including requests started by other screens.
		if (request.forCommand(NotificationsCommand.class)) {
			if (request.requestId == notificationsRequestId) {
				notificationsRequestId = 0;
			}

			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				updateNotificationsBadge();
			}
		} else if (request.forCommand(LogoutCommand.class)) {
			// After a successful logout the login state is re-read from AuthManager, the UI is
			// reset, and the project list replaces whatever was shown.
			logoutRequestId = 0;
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {

				loggedIn = AuthManager.getInstance().isLoggedIn();
				updateAfterLoginLogout();

				Toast.makeText(this, R.string.successfully, Toast.LENGTH_LONG).show();

				showProjectList();

				String log = "BackStackEntryCount "+getSupportFragmentManager().getBackStackEntryCount();
			}

		} else if (request.forCommand(MarkNotificationCommand.class)) {
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				updateNotificationsBadge();
			}
		} else if (request.forCommand(UserCommand.class)) {
			if (userRequestId == request.requestId) {
				userRequestId = 0;
			}
		} else if (request.forCommand(CustomPagesCommand.class)) {
			// Only this activity's own request is used, and only while logged in, so a late answer
			// after logout does not bring pages back.
			if (customPagesRequestId == request.requestId && loggedIn) {
				if (resultCode == AbstractCommand.RESULT_SUCCESS) {
					@SuppressWarnings("unchecked")
					final ParcelableListContainer r = (ParcelableListContainer) result.clientData;
					final ArrayList<CustomPage> pages = new ArrayList<CustomPage>(r.parcelableList);
					// The list is replaced, and the buttons rebuilt, only when it differs as a
					// set: old [A, B] and new [B, A] have equal size and containsAll holds, so
					// nothing is rebuilt and the order change is ignored.
					boolean equals = customPages != null && pages != null && customPages.size() == pages.size()
							&& customPages.containsAll(pages);
					if (!equals) {
						customPages = pages;
						updateCustomPages();
					}
				}
			}
		}
		// Runs after every result type; both the tag lookup and expiredDialogShown must allow it,
		// so at most one session-expired dialog is shown until its button is pressed.
		if (SoldevikHelper.isSessionExpired(result.errorMessage) &&
				getSupportFragmentManager().findFragmentByTag(EXPIRED_DIALOG_TAG) == null &&
				!expiredDialogShown) {
			final ErrorDialogFragment f = ErrorDialogFragment.newInstance(null,
					getString(R.string.your_session_has_expired_you_have_been_logged_out_), EXPIRED_DIALOG_TAG);
			f.setOnErrorDialogListener(this);
			f.show(getSupportFragmentManager(), EXPIRED_DIALOG_TAG);
			expiredDialogShown = true;
		}
	}




	/**
	 * Logged in: fetch notifications unless the notifications fragment is already attached, and
	 * try GCM registration. Logged out: drop the custom pages, hide their container and hide the
	 * badge.
	 */
	private void updateAfterLoginLogout() {
		if (loggedIn) {
			final Fragment fragment = getSupportFragmentManager().findFragmentByTag(NOTIFICATIONS_TAG);
			if (fragment == null) {
				notificationsRequestId = serviceHelper.getNotifications(manager
						.getRevision());
			}
			checkAndRegisterGCM();
		} else {
			customPages = null;
			updateCustomPages();
			updateNotificationsBadge();
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware menu key toggles the side menu instead of reaching the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu, then lets the content fragment consume it through
		// OnBackListener, and only then falls back to the default. Logs are uploaded when that
		// default back finishes the activity.
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else {
			final Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			boolean handleBack = false;
			if (frg instanceof OnBackListener) {
				handleBack = ((OnBackListener) frg).onBackPressed();
			}
			if (!handleBack) {
				super.onBackPressed();
				if (isFinishing()) {
					LogEventHelper.uploadLogs();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Login-gated screens open after LoginActivity returns RESULT_OK; a cancelled login leaves
		// the current screen.
		switch (requestCode) {
		case NOTIFICATIONS_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				new FragmentTransactionInvoker(new Handler()) {

					@Override
					public void onInvokeTransaction() {
						showNotifications();
					}
				}.run();
			}
			break;
		case MY_SUBMISSIONS_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				showMySubmissions();
			}
			break;
		case MY_SOLDEVIK_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				showMySoldevik();
			}
			break;
		// Drive connection results are forwarded to the fragment in the content frame.
		case RESOLVE_DRIVE_CONNECTION_REQUEST_CODE:
		case DRIVE_OPENER_CONNECTION_REQUEST_CODE:
			ProjectDetailsFragment f = (ProjectDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if(f!=null){
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	@SuppressWarnings("deprecation")
	public void onClick(View v){
		// Dispatches menu and action bar clicks by view id; most menu actions also toggle the menu
		// closed afterwards.
		switch (v.getId()) {
		case R.id.buttonMenu:
			menu.toggle();
			break;
		case R.id.buttonBack:
			// The up button first lets the content fragment handle it through OnUpListener;
			// otherwise one back stack entry is popped.
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (f instanceof OnUpListener && ((OnUpListener) f).onUpPressed()) {
			} else {
				getSupportFragmentManager().popBackStack();
			}
			break;
		case R.id.buttonLogin:
			loginOrLogout();
			menu.toggle();
			break;
		case R.id.buttonNotifications:
			showNotifications();
			menu.toggle();
			break;
		case R.id.buttonSubmissions:
			showMySubmissions();
			menu.toggle();
			break;
		case R.id.buttonMySoldevik:
			showMySoldevik();
			menu.toggle();
			break;
		case R.id.buttonProjectList:
			showProjectList();
			menu.toggle();
			break;
		case R.id.buttonSupport:
			showHowSoldevikWorks();
			menu.toggle();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Forwards to the helper that issued the request, if one exists.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(permissionHelper!=null){
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	private void openChooseCalendarAccountDialog() {
		String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
		// A new helper replaces any earlier one each time, so only the latest request's listener
		// gets the answer.
		permissionHelper = new PermissionHelper();
		permissionHelper.setOnPermissionHelperListener(
				calendarPermissionHelperListener);
		permissionHelper.checkPermission(this, permissions, CALENDAR_PERMISSION_REQUEST_CODE );
		menu.toggle();
	}

	private void configureActionBar(){
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_title);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actoin_bar));
		menuButton = actionBar.getCustomView().findViewById(R.id.buttonMenu);
		backButton = actionBar.getCustomView().findViewById(R.id.buttonBack);
		// Needs menuButton and backButton assigned just above, since it sets their visibility.
		updateActionBarButtons();
		final int logoWidth = getResources().getDimensionPixelOffset(R.dimen.action_bar_soldevik_logo_width);
		final int totalWidth = getResources().getDisplayMetrics().widthPixels;
		// Centers the logo horizontally across the whole screen width
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionBar.getCustomView().findViewById(R.id.imageViewSoldevikLogo).getLayoutParams();
		// For example, a 1080 px wide screen and a 300 px logo give a left margin of (1080 - 300)
		// / 2 = 390 px.
		params.leftMargin = (totalWidth - logoWidth) / 2;
	}

	/**
	 * Opens notifications for a push: custom notification types go to the plain list. A logged-in
	 * user gets the list with the project details for this notification. Otherwise login starts,
	 * and onActivityResult then shows the plain list.
	 */
	private void showNotifications(String notificationUid, String phase, String notificationType) {
		if (SoldevikHelper.isCustomNotification(notificationType)) {
			showNotifications();
		} else if (AuthManager.getInstance().isLoggedIn()) {
			final FragmentManager fragmentManager = getSupportFragmentManager();

			Fragment frg = fragmentManager.findFragmentByTag(NOTIFICATIONS_TAG);
			if (frg != null) {
				// Pops every back stack entry so the screen returns to the root level before
				// showing the list.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				final NotificationsFragment fragment = (NotificationsFragment) frg;
				fragment.refreshNotifications();

				// An existing fragment is refreshed and asked to open the details directly; a new
				// one receives the push data and the current notifications request id in
				// newInstance instead.
				fragment.openProjectDetails(notificationUid, phase,
						notificationType, false, true);
			} else {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				final NotificationsFragment fragment = NotificationsFragment.newInstance(notificationsRequestId,
						notificationUid, phase,
						notificationType);
				fragmentManager
				.beginTransaction()
				.replace(
						R.id.content_frame,
						fragment,
						NOTIFICATIONS_TAG)
						.commit();
			}
			setButtonActive(buttonsGroup, R.id.buttonNotifications);
			// Unlike the plain variant, this also closes the menu, since it can be reached from a
			// push without the menu open.
			menu.showContent();
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, NOTIFICATIONS_REQUEST_CODE);
		}
	}




	/**
	 * Same reuse-or-replace pattern as the push variant, without project details and without
	 * closing the menu.
	 */
	private void showNotifications() {
		if (AuthManager.getInstance().isLoggedIn()) {
			final FragmentManager fragmentManager = getSupportFragmentManager();

			Fragment frg = fragmentManager.findFragmentByTag(NOTIFICATIONS_TAG);
			if (frg != null) {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				final NotificationsFragment fragment = (NotificationsFragment) frg;
				fragment.refreshNotifications();
			} else {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				final NotificationsFragment fragment = NotificationsFragment.newInstance(notificationsRequestId);
				fragmentManager
				.beginTransaction()
				.replace(
						R.id.content_frame,
						fragment,
						NOTIFICATIONS_TAG)
						.commit();
			}
			setButtonActive(buttonsGroup, R.id.buttonNotifications);
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, NOTIFICATIONS_REQUEST_CODE);
		}
	}


	/**
	 * If a fragment with this tag already exists, clearing the whole back stack is taken to bring
	 * it back to the content frame; otherwise a new one replaces the content. The login-required
	 * path goes through LoginActivity.
	 */
	private void showMySubmissions() {
		if (AuthManager.getInstance().isLoggedIn()) {
			final FragmentManager fragmentManager = getSupportFragmentManager();

			final Fragment frg = fragmentManager.findFragmentByTag(MY_SUBMISSIONS_TAG);
			if (frg != null) {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				final SubmissionsFragment fragment = SubmissionsFragment.newInstance();
				fragmentManager
				.beginTransaction()
				.replace(
						R.id.content_frame,
						fragment,
						MY_SUBMISSIONS_TAG)
						.commit();
			}
			setButtonActive(buttonsGroup, R.id.buttonSubmissions);
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, MY_SUBMISSIONS_REQUEST_CODE);
		}
	}

	/**
	 * Same pattern as showMySubmissions, highlighting the My Soldevik button.
	 */
	private void showMySoldevik() {
		if (AuthManager.getInstance().isLoggedIn()) {
			final FragmentManager fragmentManager = getSupportFragmentManager();

			final Fragment frg = fragmentManager.findFragmentByTag(MY_SOLDEVIK_TAG);
			if (frg != null) {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				final MySoldevikFragment fragment = MySoldevikFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, MY_SOLDEVIK_TAG).commit();
			}
			setButtonActive(buttonsGroup, R.id.buttonMySoldevik);
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, MY_SOLDEVIK_REQUEST_CODE);
		}
	}

	/**
	 * Needs no login. It is the fallback screen after logout and when the active custom page
	 * disappears.
	 */
	private void showProjectList() {
		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment frg = fragmentManager.findFragmentByTag(PROJECT_LIST_TAG);
		if (frg != null) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			final ProjectListFragment fragment = ProjectListFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, PROJECT_LIST_TAG).commit();
		}
		setButtonActive(buttonsGroup, R.id.buttonProjectList);
	}

	/**
	 * Same reuse-or-replace pattern, highlighting the support button.
	 */
	private void showHowSoldevikWorks() {
		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment frg = fragmentManager.findFragmentByTag(HOW_SOLDEVIK_WORKS_TAG);
		if (frg != null) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			final HowSoldevikWorksFragment fragment = HowSoldevikWorksFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, HOW_SOLDEVIK_WORKS_TAG).commit();
		}
		setButtonActive(buttonsGroup, R.id.buttonSupport);
	}

	/**
	 * The dialog fragment is placed into the content frame as a normal screen. Passing 0 to
	 * setButtonActive clears every highlight, since no menu child has id 0.
	 */
	private void showContestRules() {
		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment frg = fragmentManager.findFragmentByTag(CONTEST_RULES_TAG);
		if (frg != null) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			final ContestRulesDialogFragment fragment = ContestRulesDialogFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, CONTEST_RULES_TAG).commit();
		}
		setButtonActive(buttonsGroup, 0);
	}

	/**
	 * Same as showContestRules, with a null argument to newInstance.
	 */
	private void showTermsAndConditions() {
		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment frg = fragmentManager.findFragmentByTag(TERMS_AND_CONDITIONS_TAG);
		if (frg != null) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			final TermsAndConditionsDialogFragment fragment = TermsAndConditionsDialogFragment.newInstance(null);
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, TERMS_AND_CONDITIONS_TAG).commit();
		}
		setButtonActive(buttonsGroup, 0);
	}

	/**
	 * Implemented by content fragments that can show the NDA or missing-info dialog when
	 * onNewIntent receives the matching URI.
	 */
	public interface OnShowDialogListener {
		void onShowNdaDialog(String projectAlias);
		void onShowMissingInfoDialog();
	}

	/**
	 * Checked in onBackPressed after the menu is closed and before the default back handling.
	 */
	public interface OnBackListener {
		/**
		 * @return true if pressed back handled and no further processing required
		 */
		boolean onBackPressed();
	}

	/**
	 * Checked by the action bar back button before it pops one back stack entry.
	 */
	public interface OnUpListener {
		/**
		 * @return true if pressed up handled and no further processing required
		 */
		boolean onUpPressed();
	}

	private void showNdaDialog(String projectAlias) {
		final Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg instanceof OnShowDialogListener) {
			((OnShowDialogListener) frg).onShowNdaDialog(projectAlias);
		}
	}

	private void showMissingInfoDialog() {
		final Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (frg instanceof OnShowDialogListener) {
			((OnShowDialogListener) frg).onShowMissingInfoDialog();
		}
	}

	@SuppressWarnings("deprecation")
	private void loginOrLogout() {
		if (!AuthManager.getInstance().isLoggedIn()) {

			final Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);

		} else {
			logoutRequestId = serviceHelper.logout();
			serviceHelper.cancelRequest(notificationsRequestId);
			loginbutton.setText(R.string.login);

			showLogoutDialog(logoutRequestId);
			LogEventHelper.logSignout();
		}
	}



	/**
	 * Depth-first search for the first activated view, descending only into the custom buttons
	 * container; returns -1 if none. For example, if a custom button is active, the container's
	 * recursion returns its id and the loop stops there.
	 */
	private int getActiveButtonId(final ViewGroup group) {
		int id = -1;
		for (int i = 0; i < group.getChildCount(); i++) {
			final View v = group.getChildAt(i);
			if (v instanceof ViewGroup && v.getId() == R.id.customButtonsContainer) {
				id = getActiveButtonId((ViewGroup) v);
			} else {
				if (v.isActivated()) {
					id = v.getId();
				}
			}
			if (id != -1) {
				break;
			}
		}
		return id;
	}

	/**
	 * Activates only the view whose id matches and deactivates all others, including the custom
	 * page buttons; the container itself is only recursed into, never activated.
	 */
	private void setButtonActive(final ViewGroup group, final int buttonId) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View v = group.getChildAt(i);
			if (v instanceof ViewGroup && v.getId() == R.id.customButtonsContainer) {
				setButtonActive((ViewGroup) v, buttonId);
			} else {
				v.setActivated(v.getId() == buttonId);
			}
		}
	}

	/**
	 * Shows the unread count from the DataManager; it is hidden when logged out or when the count
	 * is 0. INVISIBLE keeps its layout space.
	 */
	public void updateNotificationsBadge(){
		if (!AuthManager.getInstance().isLoggedIn()) {
			notificationCountTextView.setVisibility(View.INVISIBLE);
		} else {
			long count = manager.getFreshNotificationsCount();
			notificationCountTextView.setText(String.valueOf(count));
			notificationCountTextView.setVisibility(count != 0L ?  View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds the custom page buttons while keeping the highlight. If the page that was active no
	 * longer exists, the project list is shown instead.
	 */
	private void updateCustomPages() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final ViewGroup container = (ViewGroup) findViewById(R.id.customButtonsContainer);
                int prevActiveCustomPageButtonId = -1;
		// Remembers the activated custom button before removeAllViews drops it.
		for (int i = 0; i < container.getChildCount(); i++) {
			final View v = container.getChildAt(i);
			if (v.isActivated()) {
				prevActiveCustomPageButtonId = v.getId();
				break;
			}
		}

		container.removeAllViews();
		if (customPages == null) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			for (final CustomPage customPage : customPages) {
				// Inflated with attachToRoot false so it can be given an id before addView.
				final Button button = (Button) inflater.inflate(R.layout.menu_buttom_item, container, false);
                // The id comes from the menu text, so a page keeps the same button id across
                // rebuilds, which lets the old highlight be matched below.
                final int newButtonId = customPage.menuText.hashCode();
				button.setId(newButtonId);
				container.addView(button);
				button.setText(customPage.menuText);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The page name is the fragment tag, so a page already shown is reused
						// rather than added again.
						final String tag = customPage.name;
						FragmentManager fragmentManager = getSupportFragmentManager();
						final Fragment frg = fragmentManager.findFragmentByTag(tag);
						if (frg != null) {
							fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						} else {
							fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							final CustomPageFragment fragment = CustomPageFragment.newInstance(
									customPage.name, customPage.url, customPage.parameters);
							fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
						}
						MainActivity.this.setButtonActive(MainActivity.this.buttonsGroup, newButtonId);
						menu.toggle();
					}
				});

				// Icons are set only when both the normal and active URLs are present; each load
				// fills one bitmap slot on the button.
				if (!TextUtils.isEmpty(customPage.iconUrl) && !TextUtils.isEmpty(customPage.iconActiveUrl)) {
					Picasso.with(this).load(customPage.iconUrl).into(new CustomPagePicassoTarget(this, button, false));
					Picasso.with(this).load(customPage.iconActiveUrl).into(new CustomPagePicassoTarget(this, button, true));
				}
			}
			if (prevActiveCustomPageButtonId != -1) {
				View prevActiveView = null;
				for (int i = 0; i < container.getChildCount(); i++) {
					if (container.getChildAt(i).getId() == prevActiveCustomPageButtonId) {
						prevActiveView = container.getChildAt(i);
						break;
					}
				}
				if (prevActiveView != null) {
					prevActiveView.setActivated(true);
				} else {
					showProjectList();
				}
			}
		}
	}

	/**
	 * Collects the active and inactive icon bitmaps in two tag slots on the button and, once both
	 * have arrived in either order, installs them as one state-dependent left drawable.
	 */
	private static final class CustomPagePicassoTarget implements Target {

		private Button button;
		private Context context;
		private final int id;

		public CustomPagePicassoTarget(Context context, Button button, boolean active) {
			this.context = context;
			this.button = button;
			// Selects which of the two tag slots this target owns.
			this.id = active ?
					R.id.custom_page_active_bitmap : R.id.custom_page_inactive_bitmap;
			// Keeps a strong reference to the target while Picasso loads it
			button.setTag(id, this);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Replaces this target in its slot with the bitmap; the icon is built only once the
			// other slot also holds a bitmap.
			button.setTag(id, bitmap);
			checkAndPopulateIcon();
		}

		@SuppressLint("NewApi")
		private void checkAndPopulateIcon() {
			if (button.getTag(R.id.custom_page_active_bitmap) instanceof Bitmap &&
					button.getTag(R.id.custom_page_inactive_bitmap) instanceof Bitmap) {

				final int size = (int) context.getResources().getDimension(R.dimen.menu_item_height);
				final int density = context.getResources().getDisplayMetrics().densityDpi;
				// Scales by density relative to xxhigh (480): at densityDpi 480 the target is 480,
				// at 320 it is 320 * 320 / 480 = 213 with integer division.
				final int targetDensity = density * density / DisplayMetrics.DENSITY_XXHIGH;

				final Bitmap bitmapActive = (Bitmap) button.getTag(R.id.custom_page_active_bitmap);
				final BitmapDrawable drawableActive =
						new BitmapDrawable(context.getResources(), bitmapActive);
				drawableActive.setTargetDensity(targetDensity);
				drawableActive.setGravity(Gravity.CENTER);

				final Bitmap bitmapInactive = (Bitmap) button.getTag(R.id.custom_page_inactive_bitmap);
				final BitmapDrawable drawableInActive =
						new BitmapDrawable(context.getResources(), bitmapInactive);
				drawableInActive.setTargetDensity(targetDensity);
				drawableInActive.setGravity(Gravity.CENTER);
				final StateListDrawable stateDrawable = new StateListDrawable();
				// StateListDrawable uses the first matching state, so the empty state set, which
				// matches anything, must be added last as the fallback.
				stateDrawable.addState(new int[]{android.R.attr.state_activated}, drawableActive);
				stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawableActive);
				stateDrawable.addState(new int[] {}, drawableInActive);

				// setCompoundDrawables uses the drawable's own bounds, so they must be set: a
				// square of menu_item_height.
				stateDrawable.setBounds(0, 0, size, size);
				button.setCompoundDrawables(stateDrawable, null, null, null);
				// Clears both slots so the button no longer holds the bitmaps once the drawable is
				// built.
				button.setTag(R.id.custom_page_active_bitmap, null);
				button.setTag(R.id.custom_page_inactive_bitmap, null);
			}
		}

		/**
		 * On failure the slot keeps the target, so the pair is never complete and the button gets
		 * no icon.
		 */
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	}



	@Deprecated
	private void checkFFmpegModule() {
	}

	/**
	 * Returns true only when Play Services is available. A user-recoverable error shows the update
	 * dialog, but only once per instance and only on a later day than the date stored by onCancel.
	 * For example, cancelling today suppresses the dialog until tomorrow.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				long lastCheckDay = ResultKeeper.getInstance().getGooglePlayServicesLastCheckDate();
				long todayDate = Utils.getTodayTimeMillis();
				if (!updateGooglePlayServicesShown && todayDate > lastCheckDay) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							PLAY_SERVICES_RESOLUTION_REQUEST, this).show();
					updateGooglePlayServicesShown = true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers for push only when all four conditions hold; the new id is then checked with
	 * isPending to avoid a second request.
	 */
	private void checkAndRegisterGCM() {
		if (AuthManager.getInstance().isLoggedIn()
				&& checkPlayServices()
				&& !AuthManager.getInstance().isRegistrationIdEnabled()
				&& !serviceHelper.isPending(registerGCMRequestId)){
			registerGCMRequestId = serviceHelper.registerGCM();
		}
	}

	private void showLogoutDialog(final int requestId) {
		// The progress dialog receives the logout request id.
		ProgressDialogFragment.newInstance(requestId, getString(R.string.logging_out), getString(R.string.please_wait_), true, false)
		.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onBackStackChanged() {
		updateActionBarButtons();
	}

	private void updateActionBarButtons(){
		// At the root (0 entries) the menu button shows, and the back button shows only when
		// entries exist; INVISIBLE keeps both layout positions fixed.
		final boolean showMenu = getSupportFragmentManager().getBackStackEntryCount() == 0;
		menuButton.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
		backButton.setVisibility(!showMenu ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onErrorDialogClick(String tag) {
		// Only the session-expired dialog is handled: loginOrLogout logs out if AuthManager still
		// reports a login, otherwise it opens LoginActivity. Then a later expiry may show the
		// dialog again.
		if (EXPIRED_DIALOG_TAG.equals(tag)) {
			loginOrLogout();
			expiredDialogShown = false;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Called when the Play Services error dialog is cancelled; storing today's date makes
		// checkPlayServices skip the dialog until a later day.
		ResultKeeper.getInstance().setGooglePlayServicesLastCheckDate(Utils.getTodayTimeMillis());
	}
}
