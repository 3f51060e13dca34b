/*
 * Drives one visit through the app (launch, an empty login left by Back, a login, a left swipe on
 * a project row and the support menu item), then closes MainActivity by Back and checks what the
 * stub backend received. No event may reach the backend before that Back. After it, the backend's
 * list is split into one group per user action, in the order the actions happened. Each group is
 * compared as a sorted set of rows, and each group's times may not precede the latest time of the
 * group before it. Afterwards no unsent event may be left in the app's table.
 */
package com.soldevik.service.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.host.Host;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.MainActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Usage events: logged by the screens, kept in the app's table, sent to the backend when MainActivity closes by Back. */
public class LogEventCommandTest extends AppTestBase {

    /**
     * A missing field reads as "-". A present but empty value leaves two spaces side by side, as
     * in the SignIn signinError rows.
     */
    private static String field(JsonObject event, String name) {
        return event.has(name) ? event.get(name).getAsString() : "-";
    }

    @Test
    public void eventsOfAVisitReachTheBackendOnceWhenTheAppClosesByBack() {
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> controller = MainActivityTest.start();
        MainActivity activity = controller.get();
        MainActivityTest.menuItem(activity, R.id.buttonLogin);
        Intent login = shadowOf(activity).getNextStartedActivity();
        // The login screen is built from the intent that the menu tap started, so it opens with
        // the same extras MainActivity gave it.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
        // Log in with empty fields, then leave the screen by Back.
        loginScreen.get().findViewById(R.id.buttonLogin).performClick();
        loginScreen.get().onBackPressed();
        // Tears the login screen down so that only MainActivity is left for the rest of the visit.
        loginScreen.pause().stop().destroy();
        Host.settle();

        logIn("jane@example.com", "janepass");
        // MainActivity goes through pause and resume after the login, so it resumes logged in; the
        // later rows expect the jane-doe alias.
        controller.pause().resume();
        Host.settle();
        View row = MainActivityTest.content(activity).getView().findViewById(R.id.swipeLayout);
        long t = SystemClock.uptimeMillis();
        // Swipes the row left: press at x=300, moves at 280, 240, … 40, and release at 40 at
        // t+300. That is a 260 px drag over 300 ms, expected as "swipeLeft ocean-cleanup".
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        // Event time t+300-x grows as x falls: x=280 gives t+20 and x=40 gives t+260, so the moves
        // keep the time order of a real drag.
        for (int x = 280; x >= 40; x -= 40) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 40, 50, 0));
        // Advances the main looper by 300 ms, so that work the swipe posted with a delay runs
        // before the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MainActivityTest.menuItem(activity, R.id.buttonSupport);
        assertEquals(0, backend.events().size());

        activity.onBackPressed();
        Host.settle();
        assertTrue(activity.isFinishing());
        // Events logged by one action (the launch; the empty login and Back) are stored by separate
        // commands on the executor's threads, in any order; the actions themselves come in order.
        List<List<String>> visit = Arrays.asList(
                Arrays.asList("Welcome open - - -", "ProjectsList open - - -", "ProjectsList expand Ideas - -"),
                Arrays.asList("SignIn signinError  email -", "SignIn signinError  password -", "SignIn cancel - - -"),
                Arrays.asList("ProjectsList swipeLeft ocean-cleanup - jane-doe"),
                Arrays.asList("Help open - - jane-doe"));
        List<JsonObject> events = backend.events();
        int next = 0;
        long actionStart = start;
        for (List<String> action : visit) {
            List<String> seen = new ArrayList<>();
            long latest = actionStart;
            // Takes the next action.size() events. The bound is clipped to the list size, so a
            // short list gives fewer rows and fails the comparison below instead of throwing.
            for (JsonObject e : events.subList(next, Math.min(events.size(), next + action.size()))) {
                assertEquals(AbstractEndPoint.getPlatformString(), e.get("platform").getAsString());
                long time = e.get("time").getAsLong();
                // Each time must lie between the end of the previous group and now; the first
                // group starts at the test's start.
                assertTrue(time >= actionStart && time <= System.currentTimeMillis());
                latest = Math.max(latest, time);
                seen.add(field(e, "pageType") + " " + field(e, "eventType") + " " + field(e, "eventData") + " "
                        + field(e, "element") + " " + field(e, "userAlias"));
            }
            next += action.size();
            List<String> expected = new ArrayList<>(action);
            Collections.sort(expected);
            Collections.sort(seen);
            assertEquals(expected, seen);
            // The next group may not be earlier than the latest time seen here, which checks the
            // order between actions.
            actionStart = latest;
        }
        // After the last group, every event must have been used: no extra or duplicate event
        // reached the backend.
        assertEquals(next, events.size());
        assertEquals(0, SoldevikApplication.getInstance().getDataManager().getNotSentEventsCount(0));
    }
}
