/*
 * Generates two clips, imports them into a phase's sequence and edits them through
 * EditSegmentFragment. The first clip is trimmed from the left handle by a quarter, then muted and
 * saved. The second clip is deleted after confirmation. The test then checks the stored segments
 * and the sequence list. Thumbnails, saving and screen changes are not ready right after the
 * action, so the test waits through VideoJobs.waitFor, up to 30 s for frames and 5 s for screens,
 * and calls VideoJobs.idle after each action.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Segment;
import com.soldevik.ui.fragment.dialog.ConfirmDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

public class EditSegmentFragmentTest extends AppTestBase {

    /**
     * Holds the generated clip files for one test; JUnit deletes the folder afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /**
     * Every test starts logged in, since editing a sequence needs a user.
     */
    @Before
    public void signIn() {
        logIn("jane@example.com", "janepass");
    }

    @Test
    public void trimsMutesAndDeletesClipsOverTheirFrames() throws Exception {
        // A 4-second and a 2-second clip at 320x240; the first clip's 4000 ms end time is checked
        // after saving.
        File first = VideoJobs.clip(folder.getRoot(), "first.mp4", 4, 320, 240, true);
        File second = VideoJobs.clip(folder.getRoot(), "second.mp4", 2, 320, 240, true);
        FragmentActivity activity = VideoJobs.openSequence(launch());
        VideoJobs.importFromGallery(activity, first);
        VideoJobs.importFromGallery(activity, second);

        // Trim the first clip by its left handle to a quarter, mute it, save.
        EditSegmentFragment edit = openClip(activity, 1);
        View view = edit.getView();
        LinearLayout strip = view.findViewById(R.id.thumbnailsContainer);
        // Waits until the strip has thumbnails and every one of them is a bitmap. frames alone
        // returns true for an empty strip.
        VideoJobs.waitFor(() -> strip.getChildCount() > 0 && frames(strip), 30000);
        int stripHeight = strip.getHeight();
        for (int i = 0; i < strip.getChildCount(); i++) {
            BitmapDrawable frame = (BitmapDrawable) ((ImageView) strip.getChildAt(i)).getDrawable();
            // Rendered by ffmpeg from the clip at the strip's height, 4:3 like the clip.
            assertEquals(frame.getBitmap().getWidth() * 3 / 4, frame.getBitmap().getHeight(), 2);
            assertTrue(frame.getBitmap().getWidth() >= stripHeight);
        }
        View trim = view.findViewById(R.id.trimView);
        int handle = activity.getResources().getDrawable(R.drawable.btn_trim_indicator_normal).getIntrinsicWidth();
        // The track is the distance the handle's centre can travel: the view width minus both
        // paddings and one handle width.
        float track = trim.getWidth() - trim.getPaddingLeft() - trim.getPaddingRight() - handle;
        // The drag starts on the centre of the left handle at its leftmost position.
        float x = trim.getPaddingLeft() + handle / 2f;
        touch(trim, MotionEvent.ACTION_DOWN, x);
        // Moving a quarter of the track moves the clip's start to a quarter of its 4000 ms, so the
        // saved start must be 1000 ms within 40 ms.
        touch(trim, MotionEvent.ACTION_MOVE, x + track / 4);
        touch(trim, MotionEvent.ACTION_UP, x + track / 4);
        view.findViewById(R.id.buttonMute).performClick();
        view.findViewById(R.id.buttonSave).performClick();
        VideoJobs.idle();

        List<Segment> segments = SoldevikApplication.getInstance().getDataManager()
                .findVideo(VideoJobs.PHASE).getSegments();
        // Index 1 is the first imported clip and index 2 the second; after the delete, index 1
        // still holds the first file.
        assertTrue(segments.get(1).getMute());
        assertEquals(1000, segments.get(1).getStartTimeMillis(), 40);
        assertEquals(4000, segments.get(1).getEndTimeMillis());
        assertFalse(segments.get(2).getMute());

        // Delete the second clip.
        edit = openClip(activity, 2);
        edit.getView().findViewById(R.id.buttonDelete).performClick();
        VideoJobs.idle();
        // The delete confirmation is a dialog fragment found by its tag in the editor's child
        // fragment manager; only its positive button deletes the clip.
        ConfirmDialogFragment confirm = (ConfirmDialogFragment) edit.getChildFragmentManager()
                .findFragmentByTag("delete_clip_confirmation");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoJobs.idle();

        segments = SoldevikApplication.getInstance().getDataManager().findVideo(VideoJobs.PHASE).getSegments();
        // Two segments remain: the entry at index 0 and the first clip.
        assertEquals(2, segments.size());
        assertEquals(first.getPath(), segments.get(1).getFilename());
        VideoJobs.waitFor(() -> VideoJobs.sequence(activity) != null && VideoJobs.sequence(activity).getView() != null, 5000);
        ListView list = VideoJobs.sequence(activity).getView().findViewById(R.id.listViewSequence);
        assertEquals(2 + 2, list.getAdapter().getCount());
    }

    /** Taps the clip's row in the sequence; the clip's editor opens. */
    private static EditSegmentFragment openClip(FragmentActivity activity, int index) {
        VideoJobs.waitFor(() -> VideoJobs.sequence(activity) != null && VideoJobs.sequence(activity).getView() != null, 5000);
        VideoJobs.idle();
        ListView list = VideoJobs.sequence(activity).getView().findViewById(R.id.listViewSequence);
        // Header rows come before the segments in the list, so the clip's list position is its
        // index plus the header count.
        int position = list.getHeaderViewsCount() + index;
        // getChildAt only covers visible rows, hence the offset by the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        VideoJobs.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof EditSegmentFragment, 5000);
        VideoJobs.idle();
        Fragment edit = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (EditSegmentFragment) edit;
    }

    private static boolean frames(LinearLayout strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            Drawable drawable = ((ImageView) strip.getChildAt(i)).getDrawable();
            // Any thumbnail that is not yet a bitmap makes the strip count as not ready.
            if (!(drawable instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Each event starts and happens at the same instant and falls on the view's vertical
        // middle; only the x position changes between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }
}
