/*
 * Drives the notification features as jane against the stub backend: the menu badge and the list,
 * opening a row, swipe-to-dismiss, pull-to-refresh, the per-type settings switches, and
 * notification intents arriving at launch or from a posted system notification. Most tests log in
 * through AppTestBase, launch MainActivity and then act through clicks or touch events sent
 * through the window. Host.settle is called after most steps so pending work has finished before
 * anything is asserted. Assertions read both the screen (row texts, backgrounds, badge) and
 * backend state (read, fresh and muted flags). The helpers at the end find rows by their text,
 * build gestures from single touch events and look notifications up by code.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The notification jobs from the app's start, as jane, against the stub backend. */
public class NotificationsJobTest extends AppTestBase {

    /**
     * The first three texts appear in jane's list without any test posting them; WINNERS is posted
     * by tests, and CITY_BIKES is text that appears once the City Bikes project is open.
     */
    static final String WELCOME = "Welcome! Check out the new projects.";
    static final String OCEAN = "The idea phase of Ocean Cleanup is open.";
    static final String WON = "Your idea Pedal-powered lights won $250!";
    static final String WINNERS = "The City Bikes idea winners are in.";
    static final String CITY_BIKES = "Pitch a story about cycling in the city.";

    /**
     * Set by openNotifications or by the test itself; every view helper below reads from it, so it
     * must be assigned before they are used.
     */
    MainActivity activity;

    @Test
    public void listFromTheMenuShowsUnexpiredOnesFreshFirstAndTheBadgeCountsTheFresh() {
        logIn("jane@example.com", "janepass");
        activity = launch();
        click(R.id.buttonMenu);
        TextView badge = activity.findViewById(R.id.textViewNotificationCount);
        assertTrue(badge.isShown());
        // Two of the three listed rows have the fresh background and WON does not, which matches
        // the badge's count of 2.
        assertEquals("2", badge.getText().toString());
        click(R.id.buttonNotifications);
        Host.settle();
        // The list header comes first; the fresh rows come before the non-fresh WON.
        assertEquals(Arrays.asList("Notifications", WELCOME, OCEAN, WON), texts());
        assertEquals(activity.getResources().getColor(R.color.background_fresh_notification), background(WELCOME));
        assertEquals(activity.getResources().getColor(R.color.background_fresh_notification), background(OCEAN));
        assertEquals(Color.BLACK, background(WON));
    }

    @Test
    public void openingOneMarksItReadAndOpensItsProjectOnTheAwards() {
        // The stub returns the notification it created; its code is kept to read the backend's
        // read flag afterwards.
        String code = backend.notify("jane-doe", "idea.phase.announced", WINNERS, "CB-IDEA").code;
        openNotifications();
        // tap sends a down and an up event through the window instead of performClick, so the
        // row's own touch handling runs.
        tap(row(WINNERS));
        Host.settle();
        assertTrue(notification(code).read);
        assertTrue(texts().contains(CITY_BIKES));
        // awardsShown needs both the awards container at its laid-out position and the other
        // button activated.
        assertTrue(awardsShown());
    }

    @Test
    public void swipingOneAwayDismissesItAndPullingRefreshesTheList() {
        openNotifications();
        View row = row(WON);
        // Puts a finger 10 px in from the row's right edge and moves it left by half the row's
        // width; for a 1080 px row that is x=1070 to x=530 in ten 54 px steps, which reveals the
        // dismiss button.
        drag(row, row.getWidth() - 10, -row.getWidth() / 2f, 0);
        View dismiss = row.findViewById(R.id.buttonDismiss);
        assertTrue(dismiss.isShown());
        tap(dismiss);
        Host.settle();
        // N-2 is the code removed from the backend when WON is dismissed (the refused-dismiss test
        // deletes N-2 to remove the same row), so the dismiss reached the backend.
        assertNull(notification("N-2"));
        assertFalse(texts().contains(WON));

        backend.notify("jane-doe", "pitch.phase.open", "The pitch phase of City Bikes is open.", "CB-PITCH");
        // Pulls down 600 px from near the list's top; after the refresh the newly posted pitch
        // notification is listed first, ahead of the older fresh ones.
        drag(list(), 100, 0, 600);
        Host.settle();
        assertEquals(Arrays.asList("Notifications", "The pitch phase of City Bikes is open.", WELCOME, OCEAN), texts());
    }

    @Test
    public void settingsShowEachTypeWithItsSwitchAndMutingReachesTheBackend() {
        openNotifications();
        click(R.id.imageViewSettings);
        Host.settle();
        // Eight switches appear, and for jane only Pitch phase winners announced starts muted.
        assertEquals(Arrays.asList("Idea phase open+", "Pitch phase open+", "Video phase open+",
                "Idea phase winners announced+", "Pitch phase winners announced-",
                "Video phase winners announced+", "Submission won+", "A phase deadline is near+"), switches());
        // Each click toggles one switch, and settling after each one lets its request finish
        // before the next: first mute Idea phase open, then unmute Pitch phase winners announced.
        checkBox("Idea phase open").performClick();
        Host.settle();
        checkBox("Pitch phase winners announced").performClick();
        Host.settle();
        // One mute and one unmute leave a single id in the backend's muted set.
        assertEquals(Arrays.asList("101"), new ArrayList<>(backend.user("jane-doe").muted));

        // Leaving and reopening the settings screen shows that the toggled states were kept, not
        // just left on screen.
        click(R.id.buttonBack);
        Host.settle();
        click(R.id.imageViewSettings);
        Host.settle();
        assertEquals(Arrays.asList("Idea phase open-", "Pitch phase open+", "Video phase open+",
                "Idea phase winners announced+", "Pitch phase winners announced+",
                "Video phase winners announced+", "Submission won+", "A phase deadline is near+"), switches());
    }

    @Test
    public void settingsThatCannotBeFetchedKeepTheStoredTypes() {
        openNotifications();
        click(R.id.imageViewSettings);
        Host.settle();
        click(R.id.buttonBack);
        Host.settle();
        // With the stub stopped, the second visit's fetch of the settings fails.
        backend.stop();
        click(R.id.imageViewSettings);
        Host.settle();
        // Nine types stay stored after the failed fetch, one more than the eight switches the
        // settings screen listed.
        assertEquals(9, SoldevikApplication.getInstance().getDataManager().getNotificationTypes().size());
    }

    @Test
    public void aNotificationIntentOpensItsProjectAndAsksForLoginFirst() {
        // The intent names notification N-1, project OC-IDEA and type idea.phase.open; no one has
        // logged in at this point.
        Intent push = MainActivity.createIntent(RuntimeEnvironment.getApplication(), "N-1", "OC-IDEA", "idea.phase.open");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        activity = controller.get();
        Host.settle();
        // Without a session the activity starts LoginActivity for a result, with request code 0.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent login = asked.intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, asked.requestCode);
        // jane logs in first, then RESULT_OK is delivered while the activity is paused and the
        // activity is resumed, in the order the system uses when returning from login.
        logIn("jane@example.com", "janepass");
        controller.pause();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        controller.resume();
        Host.settle();
        // After login the notifications list is shown, not the project.
        assertEquals(Arrays.asList("Notifications", WELCOME, OCEAN, WON), texts());

        // The same intent sent again through onNewIntent now opens the project and marks N-1 read
        // at the backend.
        controller.newIntent(MainActivity.createIntent(activity, "N-1", "OC-IDEA", "idea.phase.open"));
        Host.settle();
        assertTrue(notification("N-1").read);
        assertTrue(texts().contains("Ideas that keep our oceans clean."));
    }

    @Test
    public void aPushedNotificationTappedOpensItsProjectOnTheAwardsAndMarksItRead() throws Exception {
        logIn("jane@example.com", "janepass");
        activity = launch();
        String code = backend.notify("jane-doe", "idea.phase.announced", WINNERS, "CB-IDEA").code;
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The app posts the system notification with the code's hashCode as its id, so the test
        // waits up to 10 s for that id.
        Host.waitFor(() -> shadowOf(manager).getNotification(code.hashCode()) != null, 10000);
        Notification posted = shadowOf(manager).getNotification(code.hashCode());
        assertEquals(WINNERS, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records the activity start on the application, which is taken
        // as the next started activity below.
        posted.contentIntent.send();
        // MainActivity is singleTop and in front: the tap reaches its onNewIntent.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.settle();
        assertTrue(notification(code).read);
        // Opening the notification also removes the system notification with that id.
        assertNull(shadowOf(manager).getNotification(code.hashCode()));
        assertTrue(texts().contains(CITY_BIKES));
        assertTrue(awardsShown());
    }

    // ---- rules and branches the jobs rest on ----

    @Test
    public void anAwardedNotificationOpensOnTheAwardsAlsoOnceItsProjectIsCached() {
        // Posted as type submission.won, so this type also reaches the awards.
        backend.notify("jane-doe", "submission.won", WINNERS, "CB-IDEA");
        openNotifications();
        tap(row(WINNERS));
        Host.settle();
        // Going back and tapping the same row again opens the project a second time, now with the
        // project already cached, and the awards must still show.
        click(R.id.buttonBack);
        Host.settle();
        tap(row(WINNERS));
        Host.settle();
        assertTrue(texts().contains(CITY_BIKES));
        assertTrue(awardsShown());
    }

    @Test
    public void freshFlagsClearOnlyAfterTheListHasShownOneSecond() {
        openNotifications();
        // The list is shown for 900 ms, under one second, then left for the project list and 2 s
        // idled; N-1 and N-4 stay fresh and the badge still reads 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        click(R.id.buttonMenu);
        click(R.id.buttonProjectList);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.settle();
        assertTrue(notification("N-1").fresh && notification("N-4").fresh);
        TextView badge = activity.findViewById(R.id.textViewNotificationCount);
        assertEquals("2", badge.getText().toString());

        click(R.id.buttonMenu);
        click(R.id.buttonNotifications);
        Host.settle();
        // A full second on the list clears both fresh flags at the backend, hides the badge
        // (INVISIBLE keeps its space in the layout) and turns WELCOME's background black.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        assertFalse(notification("N-1").fresh || notification("N-4").fresh);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(Color.BLACK, background(WELCOME));
    }

    @Test
    public void aNotificationIntentStartingTheAppOpensTheProjectOverTheList() {
        logIn("jane@example.com", "janepass");
        Intent push = MainActivity.createIntent(RuntimeEnvironment.getApplication(), "N-1", "OC-IDEA", "idea.phase.open");
        // With jane already logged in, the intent that starts the activity opens the project
        // without a login step.
        activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Host.settle();
        assertTrue(notification("N-1").read);
        assertTrue(texts().contains("Ideas that keep our oceans clean."));
        // Going back from the project lands on the notifications list, so the list lies under the
        // project.
        click(R.id.buttonBack);
        Host.settle();
        assertEquals(Arrays.asList("Notifications", WELCOME, OCEAN, WON), texts());
    }

    @Test
    public void aDismissTheBackendRefusesLeavesTheRowUsable() throws Exception {
        // The next lines delete N-2 through the stub's HTTP API with jane's current token, so the
        // app still shows WON while the backend no longer has it.
        openNotifications();
        // Dismissed meanwhile on another device.
        HttpURLConnection other = (HttpURLConnection) new URL(backend.baseUrl() + "/api/notification?notificationCode=N-2"
                + "&userAlias=jane-doe&token=" + AuthManager.getInstance().getToken()).openConnection();
        other.setRequestMethod("DELETE");
        assertEquals(200, other.getResponseCode());
        View row = row(WON);
        drag(row, row.getWidth() - 10, -row.getWidth() / 2f, 0);
        tap(row.findViewById(R.id.buttonDismiss));
        Host.settle();
        // The backend's refusal reaches the user as a toast.
        assertEquals("Notification not found", ShadowToast.getTextOfLatestToast());
        // The row is looked up again, and both its dismiss button and its tap intercepter must be
        // enabled again so the row can still be used.
        assertTrue(row(WON).findViewById(R.id.buttonDismiss).isEnabled());
        assertTrue(row(WON).findViewById(R.id.tapIntercepter).isEnabled());
    }

    // ---- the app as a user drives it ----

    void openNotifications() {
        // Logs jane in, launches, opens the list from the menu and settles so the list has loaded.
        logIn("jane@example.com", "janepass");
        activity = launch();
        click(R.id.buttonMenu);
        click(R.id.buttonNotifications);
        Host.settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    List<String> texts() {
        // Texts of the views under the content frame, in the order Host.texts gathers them; on the
        // list screen this starts with the header.
        return Host.texts(activity.findViewById(R.id.content_frame));
    }

    ListView list() {
        // The pull-to-refresh view wraps the ListView that holds the rows, so rows are read from
        // the inner view.
        return ((PullToRefreshListView) activity.findViewById(R.id.listViewNotifications)).getRefreshableView();
    }

    View row(String text) {
        ListView list = list();
        // Only the rows currently laid out are searched, so a row scrolled out of view is not
        // found and the error shows what the screen holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts());
    }

    int background(String text) {
        // The cast assumes the text view's background is a ColorDrawable.
        return ((ColorDrawable) row(text).findViewById(R.id.textViewText).getBackground()).getColor();
    }

    boolean awardsShown() {
        return activity.findViewById(R.id.listViewAwardsContainer).getTranslationY() == 0
                && activity.findViewById(R.id.buttonOther).isActivated();
    }

    /** Each mutable type's switch as "name+" (on) or "name-" (muted). */
    List<String> switches() {
        List<String> switches = new ArrayList<>();
        ViewGroup group = activity.findViewById(R.id.optionsContainer);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CheckBox) {
                CheckBox box = (CheckBox) group.getChildAt(i);
                switches.add(box.getText() + (box.isChecked() ? "+" : "-"));
            }
        }
        return switches;
    }

    CheckBox checkBox(String text) {
        ViewGroup group = activity.findViewById(R.id.optionsContainer);
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // contentEquals compares the whole label to the CharSequence without converting it, so
            // only an exact match is returned.
            if (v instanceof CheckBox && text.contentEquals(((CheckBox) v).getText())) {
                return (CheckBox) v;
            }
        }
        throw new AssertionError("no switch " + text);
    }

    State.Notification notification(String code) {
        // Linear scan of the backend's notifications; a missing code gives null, which the dismiss
        // test checks for.
        for (State.Notification n : backend.notifications()) {
            if (n.code.equals(code)) {
                return n;
            }
        }
        return null;
    }

    /** A finger down and up at the view's centre. */
    static void tap(View v) {
        // Both events land at the view's centre, whatever its size.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A finger put down at (x, 10) in the view, moved by (dx, dy) in steps, then lifted. */
    static void drag(View v, float x, float dx, float dy) {
        // The down event is followed by ten moves at i/10 of the offset and an up event at the
        // full offset; with dx = -540 the moves land at x-54, x-108, and so on down to x-540.
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, 10 + dy * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, x + dx, 10 + dy);
    }

    /** Sends a touch event through the window at a point of the view. */
    static void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        // Window coordinates are needed because the event is sent through the root view, which
        // routes it to the child under that point, with parents such as the list able to take it.
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        v.getRootView().dispatchTouchEvent(e);
        // MotionEvent.obtain takes an event from a pool, so it is returned with recycle once it
        // has been dispatched.
        e.recycle();
    }
}
