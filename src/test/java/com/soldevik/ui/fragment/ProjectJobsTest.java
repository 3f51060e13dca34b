/*
 * Drives the main screen through Robolectric against the stub backend from AppTestBase, covering
 * the grouped project list, project details, favourites that write calendar events,
 * confidentiality agreements, the brief, awards and backend refusals. Each test logs in or stays
 * logged out, launches MainActivity and acts through clicks and synthesized touch drags. It calls
 * Host.settle() after each step before checking the screen, the backend's State or the calendar
 * provider. The private helpers at the bottom are shared by all tests: they find rows by the alias
 * tag on their swipe layout, collect the visible texts through Host.texts, and build slow drags
 * from a fixed sequence of touch events.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.VideoPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Project jobs through the app's screens against the stub backend. */
public class ProjectJobsTest extends AppTestBase {

    @Test
    public void projectListShowsGroupsAndRowActions() {
        // The backend's State is read from its private field by reflection, so the test can add
        // and remove projects directly, and the app sees the change on its next fetch.
        State state = ReflectionHelpers.getField(backend, "state");
        State.Project ocean = state.project("ocean-cleanup");
        // Nine extra ideas give twelve in all with the three already seeded, more than one page of
        // ten. The first page therefore ends at idea-7, and idea-8 and idea-9 need Load more.
        for (int i = 1; i <= 9; i++) {
            State.Project p = new State.Project();
            p.alias = "idea-" + i;
            p.name = "Idea " + i;
            p.projectType = "REGULAR";
            p.synopsis = "Synopsis " + i;
            p.slide = ocean.slide;
            // The phases list is assigned, not copied, so every idea-N shares ocean-cleanup's
            // phases. Moving the OC-IDEA deadline below therefore also changes idea-9's label.
            p.phases = ocean.phases;
            state.projects.add(p);
        }
        logIn("jane@example.com", "janepass");
        MainActivity activity = launch();
        ExpandableListView list = projectList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Ideas are open on the first start, ten rows a page; the other groups open on a tap.
        assertEquals(4, adapter.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        // The first page holds the three seeded ideas followed by idea-1 to idea-7, exactly ten
        // rows.
        assertEquals(Arrays.asList("ocean-cleanup", "future-foods", "solar-schools", "idea-1", "idea-2", "idea-3",
                "idea-4", "idea-5", "idea-6", "idea-7"), aliases(adapter, 0));
        String[] groups = {"Ideas", "Pitches", "Videos", "Instant projects"};
        // Index g matches the group order, so children[0] is an unused placeholder for Ideas,
        // which was checked above. Pitches fills exactly one page of ten.
        String[][] children = {{}, {"city-bikes", "night-owls", "harbor-lights", "paper-boats", "rooftop-cinema",
                "street-choir", "tiny-houses", "winter-market", "garden-radio", "bridge-stories"}, {"night-market"},
                {"reel-kitchen", "live-stage"}};
        for (int g = 1; g < 4; g++) {
            assertEquals(groups[g], text(adapter.getGroupView(g, false, null, list), R.id.textViewGroup));
            list.expandGroup(g);
            Host.settle();
            assertEquals(Arrays.asList(children[g]), aliases(adapter, g));
            // Collapsing each group again leaves only Ideas expanded, so the later row lookups in
            // group 0 find its rows attached to the list.
            list.collapseGroup(g);
            assertFalse(list.isGroupExpanded(g));
        }
        assertTrue(shown(list).contains("Idea phase"));

        // Pull to refresh brings the backend's changes: a project gone, a deadline moved.
        state.projects.remove(state.project("solar-schools"));
        // 37 hours (37 × 3,600,000 ms) is more than one day and less than two, which produces the
        // "Less than 2 days left" label after the refresh.
        backend.phase("OC-IDEA").deadlineAt = System.currentTimeMillis() + 37 * 3600000L;
        // The 400 px downward drag goes to the pull-to-refresh wrapper, not to the inner list,
        // because the wrapper is the view that reacts to the pull.
        drag(activity.findViewById(R.id.listViewProjects), 100, 10, 0, 400);
        Host.settle();
        // After solar-schools is removed, the first page of ten runs from ocean-cleanup through
        // idea-8, so idea-8 becomes the last loaded row (index 9).
        assertFalse(aliases(adapter, 0).contains("solar-schools"));
        assertEquals("Less than 2 days left", text(row(list, "ocean-cleanup"), R.id.textViewLeft));

        // Load more on the last row shows the next page.
        list.setSelectedChild(0, 9, true);
        Host.settle();
        row(list, "idea-8").findViewById(R.id.buttonLoadMore).performClick();
        Host.settle();
        // Eleven is the twelve ideas minus the removed solar-schools, now all on screen.
        assertEquals(11, adapter.getChildrenCount(0));
        // idea-9 came with the second page and shares OC-IDEA, so it shows the moved deadline too.
        assertEquals("Less than 2 days left", text(row(list, "idea-9"), R.id.textViewLeft));
        // Once the second page has loaded, the local data manager has no project waiting for an
        // update.
        assertTrue(SoldevikApplication.getInstance().getDataManager().fetchNotUpdatedProjects(10).isEmpty());

        // The row swiped open shows Favourite / Submit / Share.
        list.setSelection(0);
        Host.settle();
        View row = row(list, "ocean-cleanup");
        // Activated marks a project the user has already favourited.
        assertTrue(row.findViewById(R.id.buttonSubscribe).isActivated());
        // A 250 px drag to the right on the swipe layout opens the row's hidden buttons.
        drag(row.findViewById(R.id.swipeLayout), 20, 50, 250, 0);
        Host.settle();
        // The row is looked up again because the list may have rebound its views during the swipe.
        row = row(list, "ocean-cleanup");
        assertTrue(row.findViewById(R.id.buttonSubscribe).isShown());
        row.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share opens a chooser that wraps the send intent, and the project's link travels as that
        // inner intent's text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://company.example/projects/ocean-cleanup",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Favourite: jane had it; with "don't add event" chosen it is taken off at the backend.
        row.findViewById(R.id.buttonSubscribe).performClick();
        Host.settle();
        AlertDialog chooseCalendar = ShadowAlertDialog.getLatestAlertDialog();
        chooseCalendar.getListView().performItemClick(null, 2, 2);
        Host.settle();
        assertFalse(backend.user("jane-doe").subscriptions.contains("ocean-cleanup"));
        // The row is fetched again so that the check reads the state after the list refreshed.
        assertFalse(row(list, "ocean-cleanup").findViewById(R.id.buttonSubscribe).isActivated());

        // Submit opens the project's details with the submit form.
        row(list, "ocean-cleanup").findViewById(R.id.buttonSubmit).performClick();
        Host.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ProjectDetailsFragment);
        // The project's synopsis on screen shows that the details opened for the tapped row.
        assertTrue(screen(activity).contains("Ideas that keep our oceans clean."));
        assertTrue(screen(activity).contains("*Tagline"));
    }

    @Test
    public void projectDetailsOpenFromListPhaseCodeAndSubmission() {
        logIn("jane@example.com", "janepass");
        // A push about a phase: the project is fetched by its phase code.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(
                RuntimeEnvironment.getApplication(), "N-1", "OC-IDEA", "idea.phase.open")).setup().get();
        Host.settle();
        assertTrue(content(activity) instanceof ProjectDetailsFragment);
        assertTrue(screen(activity).contains("Ideas that keep our oceans clean."));

        // From the list: a tap on a row opens its details; a swipe goes to the next project.
        activity.findViewById(R.id.buttonProjectList).performClick();
        Host.settle();
        // A drag with a zero offset is a plain tap, which opens the project's details.
        drag(row(projectList(activity), "future-foods").findViewById(R.id.swipeLayout), 20, 50, 0, 0);
        Host.settle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerProjects);
        // The pager starts at future-foods, which is item 1, the same position as its row in the
        // list.
        assertEquals(1, pager.getCurrentItem());
        // A 250 px swipe to the left moves the pager on by one project, to solar-schools.
        drag(pager, 280, 100, -250, 0);
        Host.settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(screen(activity).contains("Coming soon: power schools with the sun."));

        // From a submission of the user: the project is fetched for it and the form opens with it.
        activity.findViewById(R.id.buttonSubmissions).performClick();
        Host.settle();
        // The submission is found anywhere in the window through its code tag, because it is not
        // inside the project list.
        View submission = tagged(activity.getWindow().getDecorView(), R.id.key_code, "OC-S1");
        submission.findViewById(R.id.buttonEdit).performClick();
        Host.settle();
        assertTrue(content(activity) instanceof ProjectDetailsFragment);
        // The trailing line break means some text on screen ends exactly with this title, since
        // screen() joins texts with line breaks.
        assertTrue(screen(activity).contains("Plastic-eating buoys\n"));
        assertTrue(screen(activity).contains("Clean while you float"));
    }

    @Test
    public void favouriteWritesTheDeadlineToTheChosenCalendar() {
        // No logIn here, so the test starts logged out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        MainActivity activity = controller.get();
        // A zero-offset drag is a tap, which opens future-foods' details.
        drag(row(projectList(activity), "future-foods").findViewById(R.id.swipeLayout), 20, 50, 0, 0);
        Host.settle();
        // Logged out, Favourite in the details' "other" dialog asks for a login first.
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSubscribe).performClick();
        // Instead of subscribing, the app starts the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        logIn("jane@example.com", "janepass");
        // Pausing and resuming the activity lets it pick up the login that was made meanwhile.
        controller.pause().resume();
        Host.settle();

        // Logged in: the calendar is chosen once and the phase deadline goes into it.
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSubscribe).performClick();
        Host.settle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists calendar accounts, and the first entry is the one picked below.
        assertEquals("ann@calendar.local", chooser.getListView().getItemAtPosition(0));
        chooser.getListView().performItemClick(null, 0, 0);
        Host.settle();
        assertTrue(backend.user("jane-doe").subscriptions.contains("future-foods"));
        // Events are matched by their description, which holds the project's link. Their start
        // times are then compared with the phase deadline.
        List<Long> deadlines = events(activity, "http://company.example/projects/future-foods");
        // Exactly one event is found, and it starts at FF-IDEA's deadline.
        assertEquals(Arrays.asList(backend.phase("FF-IDEA").deadlineAt), deadlines);
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        Button favourite = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.buttonSubscribe);
        // The same button now offers to undo the favourite.
        assertEquals("Unfavorite", favourite.getText().toString());

        // Unfavourite takes it off at the backend and out of the calendar, with no question.
        favourite.performClick();
        Host.settle();
        assertFalse(backend.user("jane-doe").subscriptions.contains("future-foods"));
        assertTrue(events(activity, "http://company.example/projects/future-foods").isEmpty());
    }

    @Test
    public void ndaIsAcceptedBeforeSubmit() {
        logIn("jane@example.com", "janepass");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        MainActivity activity = controller.get();
        submitNightMarket(activity);
        // Submit asks for the agreement first; OK accepts it at the backend and goes on to the form.
        Dialog nda = ShadowDialog.getLatestDialog();
        // The agreement dialog appears because night-market's Submit was tapped, and the title
        // checked here belongs to that dialog.
        assertEquals("Confidentiality agreement", shadowOf(nda).getTitle().toString());
        assertTrue(shown(nda.getWindow().getDecorView()).contains("This brief is confidential."));
        nda.findViewById(R.id.buttonOk).performClick();
        Host.settle();
        assertFalse(nda.isShowing());
        // Accepting is recorded for this user and this project at the backend.
        assertTrue(backend.user("jane-doe").ndaAccepted.contains("night-market"));
        assertTrue(content(activity) instanceof ProjectDetailsFragment);
        assertTrue(screen(activity).contains("Film the night market."));
        assertTrue(screen(activity).contains("*Title"));

        // Reopened, the agreement shows as accepted: the brief is readable and the link says so.
        activity.findViewById(R.id.buttonActions).performClick();
        Host.settle();
        // Opening the brief through the actions menu shows the confidential text, which is only
        // readable once the agreement is accepted.
        activity.findViewById(R.id.buttonBrief).performClick();
        Host.settle();
        assertTrue(brief(activity).contains("A confidential <b>video</b> gig."));
        // A view intent aimed at the nda host with the project's alias reaches the running
        // activity through newIntent. Because the agreement is already accepted, a toast says so
        // and no dialog stays open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.soldevik.main://nda.com?alias=night-market")));
        Host.settle();
        assertEquals("Agreement acceptance restored", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void briefAwardsAndShare() {
        // Launched without a login, so the brief and the awards are checked as a logged-out user.
        MainActivity activity = launch();
        // The list fetches the details of its projects as well.
        assertTrue(SoldevikApplication.getInstance().getDataManager().fetchNotUpdatedProjects(10).isEmpty());
        // A zero-offset drag taps ocean-cleanup and opens its details.
        drag(row(projectList(activity), "ocean-cleanup").findViewById(R.id.swipeLayout), 20, 50, 0, 0);
        Host.settle();
        // The brief: the project's texts and its assets, images shown, clips and files as links.
        activity.findViewById(R.id.buttonBrief).performClick();
        Host.settle();
        String brief = brief(activity);
        // Asset links in the brief are absolute URLs built from the backend's base URL.
        String media = backend.baseUrl() + "/media/";
        for (String part : new String[] {"We are looking for <b>ideas</b>", "<li>Scalable</li>", "Original work only.",
                "<img src=\"" + media + "ocean-moodboard.png\"", "<a href=\"" + media + "ocean-reference.mp4\">Reference clip</a>",
                "<a href=\"" + media + "rules.pdf\">Official rules</a>"}) {
            // Using the part as the assertion message names the missing piece when a check fails.
            assertTrue(part, brief.contains(part));
        }
        WebView webView = (WebView) activity.findViewById(R.id.webViewBrief);
        // The brief's WebView client handles links itself. A video link opens the in-app preview,
        // while a file or mailto link goes out as a view intent with that URI as its data.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, media + "ocean-reference.mp4");
        assertEquals(VideoPreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, media + "rules.pdf");
        assertEquals(Uri.parse(media + "rules.pdf"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(brief.contains("<a href=\"mailto:jury@example.com\">"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:jury@example.com");
        assertEquals(Uri.parse("mailto:jury@example.com"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.buttonBrief).performClick();

        // Awards of a project with a finished phase: its winners, and the prizes of the open one.
        activity.onBackPressed();
        Host.settle();
        ExpandableListView list = projectList(activity);
        list.collapseGroup(0);
        list.expandGroup(1);
        Host.settle();
        drag(row(list, "city-bikes").findViewById(R.id.swipeLayout), 20, 50, 0, 0);
        Host.settle();
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAwards).performClick();
        Host.settle();
        ExpandableListView awards = (ExpandableListView) activity.findViewById(R.id.listViewAwards);
        // Group 0 lists the winners of the finished phase, and group 1 lists the prizes of the
        // open one.
        awards.expandGroup(0);
        Host.settle();
        String shown = shown(awards);
        for (String part : new String[] {"Awarded Ideas", "Bike lanes in the sky", "Max Roe", "$500", "Based on 1 pitch",
                "Pedal-powered lights", "Jane Doe", "$250"}) {
            assertTrue(part, shown.contains(part));
        }
        awards.collapseGroup(0);
        awards.expandGroup(1);
        Host.settle();
        // The prizes are numbered in place order, one per line.
        assertTrue(shown(awards).contains("Current Pitch\n1. $1500\n2. $750\n3. $300"));

        // Share from the same dialog: the chooser carries the project's link.
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        activity.findViewById(R.id.buttonOther).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link is the one for city-bikes, the project opened from the Pitches group.
        assertEquals("http://company.example/projects/city-bikes",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backendRefusalsLeaveTheScreensUsable() {
        logIn("jane@example.com", "janepass");
        // A push about a phase the backend no longer has: the error is shown and its OK closes the screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(
                RuntimeEnvironment.getApplication(), "N-1", "XX-GONE", "idea.phase.open")).setup().get();
        Host.settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(error.getWindow().getDecorView()).contains("Phase not found"));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // After OK, the screen falls back to the notifications.
        assertTrue(content(activity) instanceof NotificationsFragment);

        // Projects withdrawn at the backend while listed: favourite and agreement fail, nothing changes.
        activity.findViewById(R.id.buttonProjectList).performClick();
        Host.settle();
        ExpandableListView list = submitNightMarket(activity);
        Dialog nda = ShadowDialog.getLatestDialog();
        State state = ReflectionHelpers.getField(backend, "state");
        // The project is removed after the dialog is already showing, so accepting the agreement
        // hits a project the backend no longer has.
        state.projects.remove(state.project("night-market"));
        nda.findViewById(R.id.buttonOk).performClick();
        Host.settle();
        assertEquals("Project not found", ShadowToast.getTextOfLatestToast());
        // The dialog stays open with OK enabled again, so the user can retry or cancel.
        assertTrue(nda.isShowing());
        assertTrue(nda.findViewById(R.id.buttonOk).isEnabled());
        nda.findViewById(R.id.buttonCancel).performClick();
        Host.settle();

        AuthManager.getInstance().setCalendarAccount("");
        // city-bikes is removed while its row is still listed, so the favourite tap below fails at
        // the backend.
        state.projects.remove(state.project("city-bikes"));
        list.expandGroup(1);
        Host.settle();
        View row = row(list, "city-bikes");
        drag(row.findViewById(R.id.swipeLayout), 20, 50, 250, 0);
        // The tap follows the swipe without settling, on the row found before the swipe.
        row.findViewById(R.id.buttonSubscribe).performClick();
        Host.settle();
        assertEquals("Project not found", ShadowToast.getTextOfLatestToast());
        row = row(list, "city-bikes");
        // After the failure, the button is usable again and still shows the project as not
        // favourited.
        assertTrue(row.findViewById(R.id.buttonSubscribe).isEnabled());
        assertFalse(row.findViewById(R.id.buttonSubscribe).isActivated());
        assertFalse(backend.user("jane-doe").subscriptions.contains("city-bikes"));
    }

    private static String brief(MainActivity activity) {
        // The brief's HTML is the last data passed to loadDataWithBaseURL, not what the WebView
        // rendered.
        return shadowOf((WebView) activity.findViewById(R.id.webViewBrief)).getLastLoadDataWithBaseURL().data;
    }

    /** Start times of the calendar events whose description is the text. */
    private static List<Long> events(MainActivity activity, String description) {
        List<Long> starts = new ArrayList<>();
        // The query asks only for DTSTART, filtered on an exact DESCRIPTION match.
        // Try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.DTSTART}, CalendarContract.Events.DESCRIPTION + " = ?",
                new String[] {description}, null)) {
            while (c.moveToNext()) {
                starts.add(c.getLong(0));
            }
        }
        return starts;
    }

    private static Fragment content(MainActivity activity) {
        // The fragment shown in the main content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts the user sees, one a line. */
    private static String screen(MainActivity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    private static String shown(View root) {
        // Each visible text becomes one line, so a check with a line break pins where a text ends.
        return String.join("\n", Host.texts(root));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root whose tag key holds the value. */
    private static View tagged(View root, int key, Object value) {
        // The search goes depth-first, checking the root before its children. value must not be
        // null, and the method returns null when no view matches.
        if (value.equals(root.getTag(key))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tagged(((ViewGroup) root).getChildAt(i), key, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger put down at (x, y) of the view and moved by (dx, dy), slowly. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        // All events share the down time t, which marks them as one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 100 ms apart, cover the offset in equal fifths. For example, dx = 250 gives
        // x + 50, x + 100 and so on up to x + 250, and the finger lifts at 600 ms. A zero offset
        // yields a tap.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The list row now showing the project. */
    private static View row(ExpandableListView list, String alias) {
        // Only rows attached to the list are searched, so the target must be scrolled into view
        // first. Group header rows have no swipe layout and are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View swipe = list.getChildAt(i).findViewById(R.id.swipeLayout);
            if (swipe != null && alias.equals(swipe.getTag(R.id.key_alias))) {
                return list.getChildAt(i);
            }
        }
        // Failing here names the alias whose row is not attached.
        throw new AssertionError("no row of " + alias);
    }

    /** Only the Videos group open, Night Market's row swiped open and its Submit tapped; returns the list. */
    private static ExpandableListView submitNightMarket(MainActivity activity) {
        ExpandableListView list = projectList(activity);
        list.collapseGroup(0);
        list.expandGroup(2);
        Host.settle();
        View row = row(list, "night-market");
        // The 250 px drag to the right opens the row's buttons. Submit is then tapped without
        // settling in between.
        drag(row.findViewById(R.id.swipeLayout), 20, 50, 250, 0);
        row.findViewById(R.id.buttonSubmit).performClick();
        Host.settle();
        return list;
    }

    private static ExpandableListView projectList(MainActivity activity) {
        // The pull-to-refresh wrapper holds the real ExpandableListView, so the list is taken out
        // of it.
        return ((com.handmark.pulltorefresh.library.PullToRefreshExpandableListView)
                activity.findViewById(R.id.listViewProjects)).getRefreshableView();
    }

    private static List<String> aliases(ExpandableListAdapter adapter, int group) {
        List<String> aliases = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            // Each child of the adapter is cast to Project, so the helper only suits groups that
            // hold projects.
            aliases.add(((Project) adapter.getChild(group, i)).getAlias());
        }
        return aliases;
    }
}
