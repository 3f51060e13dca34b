/*
 * Robolectric tests of the My submissions screen, driven through SubmissionScreens against the
 * stub backend. Each test launches MainActivity, logs in, opens the list from the sliding menu and
 * acts as a user would, then checks both the views and what the backend recorded. Group 0 of the
 * list holds active submissions and group 1 past ones, which openMySubmissions expands. The asset
 * tests follow the poster link's clickable span, press Download in the dialog that appears, and
 * check the started view intent and the saved file.
 */
package com.soldevik.ui.fragment;

import static com.soldevik.ui.fragment.SubmissionScreens.click;
import static com.soldevik.ui.fragment.SubmissionScreens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/** My submissions (active, past, load more, delete, restore) and opening an attached asset. */
public class SubmissionsFragmentTest extends AppTestBase {

    private ExpandableListView openMySubmissions(MainActivity activity) {
        SubmissionScreens.menu(activity, R.id.buttonSubmissions);
        ExpandableListView list = SubmissionScreens.list(activity, R.id.listViewMySubmissions);
        // The past group opens with a tap on its header, as the active one is open on a first start.
        int past = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        list.setSelection(past);
        Host.settle();
        list.performItemClick(null, past, list.getItemIdAtPosition(past));
        Host.settle();
        return list;
    }

    /**
     * Linear search by code that fails with an AssertionError naming the code, so a missing entry
     * reports its code instead of a null dereference later on.
     */
    private static State.Submission submission(Iterable<State.Submission> all, String code) {
        for (State.Submission x : all) {
            if (x.code.equals(code)) {
                return x;
            }
        }
        throw new AssertionError(code);
    }

    @Test
    public void aRefreshThatEndsWhileTheScreenIsAwayEndsOnReturn() {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        // Puts the list on its first row, where a downward drag becomes a pull to refresh rather
        // than a scroll.
        openMySubmissions(activity).setSelection(0);
        Host.settle();
        ViewGroup pull = activity.findViewById(R.id.listViewMySubmissions);
        long t = SystemClock.uptimeMillis();
        // A single gesture: down at y=10, then moves to y=300 and y=600 within 30 ms, and release.
        // That is a 590-pixel pull.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
        // The pull view's first child is visible after the release, so the refresh is under way
        // when the screen pauses.
        assertEquals(View.VISIBLE, pull.getChildAt(0).getVisibility());
        controller.pause();
        Host.settle();
        controller.resume();
        Host.settle();
        assertEquals(View.INVISIBLE, pull.getChildAt(0).getVisibility());
    }

    @Test
    public void activeAndPastSubmissionsLoadMoreAndAreDeletedAndRestored() {
        // Added before launch so the 11 backlog entries are already in the backend when the list
        // first loads.
        SubmissionScreens.addSubmissions(backend, "CB-IDEA", "jane-doe", false, 11);
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        ExpandableListView list = openMySubmissions(activity);
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        // Only the first 9 characters are compared, because a date follows "Open till".
        assertEquals("Open till", ((TextView) row(list, "Plastic-eating buoys").findViewById(R.id.textViewPhaseEndDate))
                .getText().toString().substring(0, 9));
        assertEquals("$250", ((TextView) row(list, "Pedal-powered lights").findViewById(R.id.textViewAward)).getText().toString());
        // The past group shows one page of 10. Backlog 9 is its last row and carries Load more.
        // After the click 12 - 10 = 2 more rows arrive, Backlog 11 among them.
        assertEquals(10, list.getExpandableListAdapter().getChildrenCount(1));

        View last = row(list, "Backlog 9");
        assertEquals(View.VISIBLE, last.findViewById(R.id.buttonLoadMore).getVisibility());
        click(last, R.id.buttonLoadMore);
        assertEquals(12, list.getExpandableListAdapter().getChildrenCount(1));
        row(list, "Backlog 11");

        View old = row(list, "Old draft");
        assertEquals(View.VISIBLE, old.findViewById(R.id.buttonRestore).getVisibility());
        click(old, R.id.buttonRestore);
        assertFalse(submission(backend.submissions(), "CB-P2").deleted);
        // The row is looked up again after each click, because the list may have rebound its views
        // and the earlier reference may show another entry.
        assertEquals(View.INVISIBLE, row(list, "Old draft").findViewById(R.id.viewDim).getVisibility());
        click(row(list, "Plastic-eating buoys"), R.id.buttonDelete);
        assertTrue(submission(backend.submissions(), "OC-S1").deleted);
        assertEquals(View.VISIBLE, row(list, "Plastic-eating buoys").findViewById(R.id.viewDim).getVisibility());
    }

    /** The poster link of the open "Sky lanes pitch" row in My submissions. */
    private TextView posterLink(MainActivity activity) {
        // The row is found again after the tap, since expanding it rebinds the list's views. The
        // poster is the fourth attribute row of the expanded entry.
        logIn("jane@example.com", "janepass");
        SubmissionScreens.menu(activity, R.id.buttonSubmissions);
        ExpandableListView list = SubmissionScreens.list(activity, R.id.listViewMySubmissions);
        View row = row(list, "Sky lanes pitch");
        SubmissionScreens.tap(list, row);
        row = row(list, "Sky lanes pitch");
        ViewGroup attributes = row.findViewById(R.id.attributesContainer);
        return attributes.getChildAt(3).findViewById(R.id.textViewValue);
    }

    private static void follow(TextView link) {
        Spanned text = (Spanned) link.getText();
        // Fires the first ClickableSpan directly, as a tap on the link text would. It fails with
        // an index error if the text carries no span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void attachedAssetIsDownloadedToDownloadsAndOpened() throws Exception {
        MainActivity activity = launch();
        TextView poster = posterLink(activity);
        assertEquals("View Poster", poster.getText().toString());
        follow(poster);
        Host.settle();
        SubmissionScreens.clickInDialog(R.id.buttonDownload);

        // The file must land in public Downloads under the asset's own name. The opening intent
        // must point at that file with the image type, and its bytes must equal what the backend
        // serves at the same media path.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "poster-skylanes.png");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());
        assertEquals("image/png", open.getType());
        byte[] served = new URL(backend.baseUrl() + "/media/poster-skylanes.png").openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aLinkTappedTwiceGivesTwoDownloadsThatEachOpenTheirFileOnce() {
        MainActivity activity = launch();
        TextView poster = posterLink(activity);
        // Two taps open two dialogs. Download is pressed in the latest one first, and it must
        // start exactly one view intent (the second lookup is null). The first dialog is still
        // showing, and its own Download must start one more.
        follow(poster);
        follow(poster);
        Host.settle();
        SubmissionScreens.clickInDialog(R.id.buttonDownload);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog first = ShadowDialog.getShownDialogs().get(0);
        assertTrue(first.isShowing());
        first.findViewById(R.id.buttonDownload).performClick();
        Host.settle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
