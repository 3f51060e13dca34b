/*
 * Drives MainActivity under Robolectric the way a user would: it launches the activity, opens the
 * sliding menu, clicks items and in-app links, and checks which fragment fills the content frame.
 * The public static helpers (content, menuItem, menuLink, openFirstProject, start) are shared with
 * other screen tests so they can reach their screens the same way. Tests that follow links build
 * the activity with start() and keep its ActivityController, because a followed link comes back to
 * the same activity through newIntent. Each action is followed by Host.settle() so that the
 * assertions after it see its outcome.
 */
package com.soldevik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.host.Host;
import com.soldevik.ui.fragment.HowSoldevikWorksFragment;
import com.soldevik.ui.fragment.MySoldevikFragment;
import com.soldevik.ui.fragment.NotificationsFragment;
import com.soldevik.ui.fragment.ProjectDetailsFragment;
import com.soldevik.ui.fragment.ProjectListFragment;
import com.soldevik.ui.fragment.SubmissionsFragment;
import com.soldevik.ui.fragment.dialog.NdaDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start (MainActivity, its sliding menu and project list), its in-app links and the expired session. */
public class MainActivityTest extends AppTestBase {

    /** The screen in MainActivity's content frame. */
    public static Fragment content(MainActivity activity) {
        // Returns whichever fragment holds the content frame at the moment, or null if none does;
        // the tests check its class to tell which screen is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the sliding menu by its action bar button if it is closed. */
    private static void openMenu(MainActivity activity) {
        // The menu is a private field read by name through reflection, so renaming it in
        // MainActivity breaks this helper only at run time.
        SlidingMenu menu = ReflectionHelpers.getField(activity, "menu");
        // The check keeps the helper usable whether or not the menu is already open, because only
        // a closed menu gets the button click.
        if (!menu.isMenuShowing()) {
            activity.findViewById(R.id.buttonMenu).performClick();
        }
    }

    /** Clicks an item of the sliding menu, as a user does. */
    public static void menuItem(MainActivity activity, int id) {
        openMenu(activity);
        View item = activity.findViewById(id);
        // isShown is false when the item or any of its ancestors is not visible. A menu that did
        // not open, or an item hidden in the current login state, therefore fails here instead of
        // taking a click no user could make.
        assertTrue(item.isShown());
        item.performClick();
        Host.settle();
    }

    /** Clicks the link of a menu text and follows it. */
    public static void menuLink(ActivityController<MainActivity> controller, int id) {
        openMenu(controller.get());
        TextView item = (TextView) controller.get().findViewById(id);
        assertTrue(item.isShown());
        Spanned text = (Spanned) item.getText();
        // Only the first URLSpan of the text is clicked, and an item with no link throws at the
        // [0] index. The span's click starts an ACTION_VIEW activity for its URL, which
        // Robolectric records rather than runs.
        text.getSpans(0, text.length(), URLSpan.class)[0].onClick(item);
        follow(controller);
    }

    /**
     * Follows the in-app link the activity has just opened as the system does: the link's VIEW
     * intent resolves, by the manifest, to the running MainActivity (singleTop), which gets it
     * through onNewIntent.
     */
    private static void follow(ActivityController<MainActivity> controller) {
        // Takes the intent the link click recorded; follow must come right after the click, before
        // anything else starts an activity.
        Intent link = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Resolving through the package manager checks that the manifest's intent filter routes
        // this link back to MainActivity and not to another app or screen.
        assertEquals(MainActivity.class.getName(), controller.get().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // Delivering the intent to the existing controller stands in for the system reusing the
        // running singleTop activity, so its onNewIntent handles the link.
        controller.newIntent(link);
        Host.settle();
    }

    /** Clicks the link of html, as the app shows it in a TextView, and follows it. */
    private static void follow(ActivityController<MainActivity> controller, String html) {
        // Html.fromHtml turns the anchor into the same URLSpan that a TextView showing this text
        // would carry.
        Spanned text = Html.fromHtml(html);
        // A fresh TextView is enough to click with, because URLSpan.onClick starts the activity
        // from the widget's context, here the activity itself.
        text.getSpans(0, text.length(), URLSpan.class)[0].onClick(new TextView(controller.get()));
        follow(controller);
    }

    /** Taps the first project of the list, which opens its details. */
    public static void openFirstProject(MainActivity activity) {
        // The first swipeLayout found in the list's view tree is the first project row.
        View row = content(activity).getView().findViewById(R.id.swipeLayout);
        long t = SystemClock.uptimeMillis();
        // The row gets a raw touch sequence instead of performClick, so its touch handling sees a
        // tap: DOWN and UP at the same point (10, 10), with the UP 50 ms later.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.settle();
        assertTrue(content(activity) instanceof ProjectDetailsFragment);
    }

    /** Launches MainActivity as the launcher does and lets it settle. */
    public static ActivityController<MainActivity> start() {
        // setup() runs the activity through create, start and resume. The controller is returned
        // so that callers can later pause, resume or pass new intents.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        return controller;
    }

    /**
     * Pops the next activity started for a result and checks it is LoginActivity with the expected
     * request code; the logged-out menu test expects codes 0, 1 and 2 in turn.
     */
    private static void assertLoginStarted(MainActivity activity, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void launchShowsEachGroupsProjectsFromTheBackendUnderTheSlidingMenu() {
        MainActivity activity = launch();
        SlidingMenu menu = ReflectionHelpers.getField(activity, "menu");
        // The app opens with the menu closed; one button click opens it with the project list item
        // marked active.
        assertFalse(menu.isMenuShowing());
        activity.findViewById(R.id.buttonMenu).performClick();
        assertTrue(menu.isMenuShowing() && activity.findViewById(R.id.buttonProjectList).isActivated());

        ExpandableListView list = ((PullToRefreshExpandableListView) content(activity).getView()
                .findViewById(R.id.listViewProjects)).getRefreshableView();
        // The slides come from the stub through Picasso.
        Host.settleShowingImages();
        Drawable slide = ((ImageView) list.findViewById(R.id.imageViewSlide)).getDrawable();
        // The cast fails unless the image view holds a bitmap drawable, so this also checks that
        // the slide image was actually loaded.
        assertEquals(160, ((BitmapDrawable) slide).getBitmap().getWidth());
        List<List<String>> groups = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Each group is expanded and settled before its children are counted, and the aliases
            // are collected in adapter order.
            list.expandGroup(g);
            Host.settle();
            List<String> aliases = new ArrayList<>();
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                aliases.add(((Project) list.getExpandableListAdapter().getChild(g, c)).getAlias());
            }
            groups.add(aliases);
        }
        // The whole nested list is compared, so this checks group order, child order and group
        // sizes of 3, 10, 1 and 2.
        assertEquals(Arrays.asList(Arrays.asList("ocean-cleanup", "future-foods", "solar-schools"),
                Arrays.asList("city-bikes", "night-owls", "harbor-lights", "paper-boats", "rooftop-cinema",
                        "street-choir", "tiny-houses", "winter-market", "garden-radio", "bridge-stories"),
                Arrays.asList("night-market"),
                Arrays.asList("reel-kitchen", "live-stage")), groups);
    }

    @Test
    public void loggedOutMenuItemsOpenTheirScreensOrAskForLogin() {
        MainActivity activity = launch();
        menuItem(activity, R.id.buttonNotifications);
        // While logged out, the three account items each start LoginActivity for a result instead
        // of their screens, using request codes 0, 1 and 2 in click order.
        assertLoginStarted(activity, 0);
        menuItem(activity, R.id.buttonSubmissions);
        assertLoginStarted(activity, 1);
        menuItem(activity, R.id.buttonMySoldevik);
        assertLoginStarted(activity, 2);
        menuItem(activity, R.id.buttonLogin);
        // The login item starts LoginActivity without a request code, so the recorded intent comes
        // from the plain started-activity queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menuItem(activity, R.id.buttonSupport);
        assertTrue(content(activity) instanceof HowSoldevikWorksFragment);
        menuItem(activity, R.id.buttonProjectList);
        assertTrue(content(activity) instanceof ProjectListFragment);
        // The container for the custom page buttons stays GONE while no user is logged in.
        assertEquals(View.GONE, activity.findViewById(R.id.customButtonsContainer).getVisibility());

        menuItem(activity, R.id.buttonChooseAccount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The calendar dialog lists the test environment's accounts followed by the option not to
        // add an event; clicking index 1 must store the second account.
        assertEquals(Arrays.asList("ann@calendar.local", "work@calendar.local", activity.getString(R.string.calendar_don_t_add_event)),
                Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("work@calendar.local", AuthManager.getInstance().getCalendarAccount());
    }

    @Test
    public void loggedInMenuItemsOpenTheirScreensAndLogOut() {
        logIn("jane@example.com", "janepass");
        MainActivity activity = launch();
        TextView badge = (TextView) activity.findViewById(R.id.textViewNotificationCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Once the user is logged in, the badge shows the notification count the backend holds for
        // this user.
        assertEquals("2", badge.getText().toString());

        menuItem(activity, R.id.buttonNotifications);
        assertTrue(content(activity) instanceof NotificationsFragment);
        menuItem(activity, R.id.buttonSubmissions);
        assertTrue(content(activity) instanceof SubmissionsFragment);
        menuItem(activity, R.id.buttonMySoldevik);
        assertTrue(content(activity) instanceof MySoldevikFragment);

        // While logged in, the same login button logs out. It restores the login label, shows the
        // success toast and returns to the project list. The badge becomes INVISIBLE rather than
        // GONE.
        menuItem(activity, R.id.buttonLogin);
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.buttonLogin)).getText().toString());
        assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(content(activity) instanceof ProjectListFragment);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void inAppLinksOpenTheNdaTheMissingInfoAndTheLoginScreens() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The message text is formatted with the package name as its argument. While the user is
        // logged out, its link opens LoginActivity.
        follow(controller, activity.getString(R.string.to_see_your_submissions___login, "com.soldevik"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logIn("jane@example.com", "janepass");
        // The user logs in while the activity is not looking, so the activity is paused and
        // resumed and then settled before the logged-in links are followed.
        controller.pause().resume();
        Host.settle();
        Project nightMarket = SoldevikApplication.getInstance().getDataManager().findProject("night-market");
        // The restriction message of the project night-market links to its NDA. The NDA shows as a
        // dialog fragment in the child manager of the current content fragment.
        follow(controller, RestrictionHelper.getRestrictionMessage(activity, nightMarket));
        Fragment nda = content(activity).getChildFragmentManager().findFragmentByTag("NdaDialogFragment");
        assertTrue(nda instanceof NdaDialogFragment && nda.isVisible());
        ((NdaDialogFragment) nda).dismiss();

        // The details of a project, whose restriction texts link to the missing info.
        openFirstProject(activity);
        // The birthday restriction text, formatted with 21 and the package name, links to
        // LoginActivity started for a result with the missing_info_request flag set.
        follow(controller, activity.getString(R.string.you_need_to_be_n___birthday, 21, "com.soldevik"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("missing_info_request", false));
    }

    @Test
    public void anInvalidTokenShowsTheSessionExpiredDialogWhoseClickLogsOut() {
        logIn("jane@example.com", "janepass");
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The user's tokens are cleared while holding the backend's lock, so the token the app
        // holds is no longer accepted.
        synchronized (backend) {
            backend.user("jane-doe").tokens.clear();
        }
        // Back in the app, the resume refreshes the user and the custom pages with the dead token.
        controller.pause().resume();
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.your_session_has_expired_you_have_been_logged_out_),
                shadowOf(dialog).getMessage().toString());
        // The expired-session dialog alone does not log the user out; the login stays until the
        // dialog is confirmed.
        assertTrue(AuthManager.getInstance().isLoggedIn());

        // Confirming the dialog logs out, returns to the project list and hides the custom page
        // buttons, as a logout from the menu does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertTrue(content(activity) instanceof ProjectListFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.customButtonsContainer).getVisibility());
    }
}
