/*
 * Opens the instant project reel-kitchen and uses the dialog behind the buttonOther button to show
 * two panels: the user's own submissions for the current phase, and the community gallery. title
 * and play read a row's title or tap its thumbnail, and play returns the video URL handed to the
 * preview screen. The gallery shows 10 rows at first, and its load-more button adds 3 more, for
 * 13.
 */
package com.soldevik.ui.fragment;

import static com.soldevik.ui.fragment.SubmissionScreens.click;
import static com.soldevik.ui.fragment.SubmissionScreens.clickInDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.VideoPreviewActivity;

import org.junit.Test;

/** The user's own submissions of an instant project's current phase, and its community gallery. */
public class CommunitySubmissionsFragmentTest extends AppTestBase {

    private static ListView panel(MainActivity activity, int container) {
        // Both panels use the same list id, so the lookup is scoped to the given container to pick
        // the right one.
        return activity.findViewById(container).findViewById(R.id.listViewPhaseSubmissions);
    }

    private static String title(ListView list, int position) {
        // ListView only keeps views for visible rows. Selecting the position scrolls it into view,
        // and the child index is then the position minus the first visible position.
        list.setSelection(position);
        Host.settle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** Taps the thumbnail of the row at position; returns the video the preview screen plays. */
    private static String play(MainActivity activity, ListView list, int position) {
        list.setSelection(position);
        Host.settle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imageViewThumbnail).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview screen receives the video as the video_url extra.
        return preview.getStringExtra("video_url");
    }

    @Test
    public void ownPhaseSubmissionsAndThePagedGalleryShowAndATapPlaysTheVideo() {
        // The seed's backlog of max-roe fills more than a page of the gallery.
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        SubmissionScreens.tap(SubmissionScreens.list(activity, R.id.listViewProjects), SubmissionScreens.projectRow(activity, "reel-kitchen"));

        click(activity, R.id.buttonOther);
        clickInDialog(R.id.buttonMySubmissions);
        ListView mine = panel(activity, R.id.phaseSubmissionsContainer);
        // The user has exactly one submission in this phase.
        assertEquals(1, mine.getCount());
        assertEquals("Omelette in 30 s", title(mine, 0));
        assertEquals(backend.baseUrl() + "/media/omelette.mp4", play(activity, mine, 0));

        click(activity, R.id.buttonOther);
        click(activity, R.id.buttonOther);
        clickInDialog(R.id.buttonGallery);
        ListView gallery = panel(activity, R.id.communitySubmissionsContainer);
        // The gallery's first page holds 10 rows, the last of which (index 9) carries the
        // load-more button.
        assertEquals(10, gallery.getCount());
        assertEquals("Omelette in 30 s", title(gallery, 0));
        assertEquals("Pancake flip", title(gallery, 1));
        assertEquals("Backlog 8", title(gallery, 9));
        click(gallery.getChildAt(9 - gallery.getFirstVisiblePosition()), R.id.buttonLoadMore);
        // Loading more adds the remaining 3 backlog items, growing the list from 10 to 13, and
        // index 12 is the last one.
        assertEquals(13, gallery.getCount());
        assertEquals("Backlog 11", title(gallery, 12));
        assertEquals(backend.baseUrl() + "/media/backlog.mp4", play(activity, gallery, 12));
    }
}
