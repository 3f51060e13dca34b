/*
 * Exercises SequenceFragment, where a logged-in user assembles a project video from clips, using
 * VideoJobs helpers to make real clip files, open the screen and wait for background work. One
 * test records a clip through CustomCameraActivity, imports one from the gallery, downloads the
 * project's bumper, reorders the clips, sets transitions and a title, then checks the Video saved
 * on pause. It finishes by adding a long clip to check that the preview is refused. The other
 * tests check the orientation rule on import and the prompt shown when the video module package is
 * missing. Each test starts with a fresh login and makes its clips in a temporary folder.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Segment;
import com.soldevik.dao.Video;
import com.soldevik.host.Media;
import com.soldevik.host.VideoModule;
import com.soldevik.ui.activity.CustomCameraActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class SequenceFragmentTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Before
    public void signIn() {
        logIn("jane@example.com", "janepass");
    }

    @Test
    public void composesAVideoFromRecordedImportedAndBumperClips() throws Exception {
        // The clips are 2 s at 320×240 and 3 s at 480×270, the figures the saved segments are
        // checked against below (2000 ms, 3000 ms, width 480).
        File recorded = VideoJobs.clip(folder.getRoot(), "recorded.mp4", 2, 320, 240, true);
        File picked = VideoJobs.clip(folder.getRoot(), "picked.mp4", 3, 480, 270, false);
        FragmentActivity activity = VideoJobs.openSequence(launch());
        SequenceFragment sequence = VideoJobs.sequence(activity);
        ListView list = sequence.getView().findViewById(R.id.listViewSequence);

        // Record: the app's camera screen hands over to the system camera, which returns the clip.
        list.findViewById(R.id.recordContainer).performClick();
        // Tapping the record row starts the app's camera screen for a result. That request is
        // captured so the camera's reply can be delivered back to it.
        ShadowActivity.IntentForResult toCamera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomCameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<CustomCameraActivity> camera =
                Robolectric.buildActivity(CustomCameraActivity.class, toCamera.intent).setup();
        ShadowActivity.IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The system camera's result is faked with the recorded file, registered through
        // Media.addVideo.
        shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(Media.addVideo(recorded)));
        // The camera screen finishes once it holds the clip, and its result code and intent are
        // then forwarded to the sequence screen.
        assertTrue(camera.get().isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(activity).receiveResult(toCamera.intent, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());

        // Import from the gallery.
        VideoJobs.importFromGallery(activity, picked);

        // The project's bumper asset, downloaded from the backend's media.
        list.findViewById(R.id.buttonImportMedia).performClick();
        // The import dialog appears asynchronously, so the test polls for it for up to 5 s.
        VideoJobs.waitFor(() -> VideoJobs.importDialog(sequence) != null, 5000);
        ViewGroup buttons = VideoJobs.importDialog(sequence).getView().findViewById(R.id.buttonsContainer);
        // The last button in the dialog is the bumper asset, which is downloaded from the backend.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The test waits up to 30 s, long enough for the download, for the list to reach 2 + 4
        // items.
        VideoJobs.waitFor(() -> list.getAdapter().getCount() == 2 + 4, 30000);

        // Drag the gallery clip above the recorded one.
        VideoJobs.idle();
        // Flat position 3, the gallery clip, is dropped onto position 2, putting it before the
        // recorded clip.
        drag(list, 3, 2);

        // Fade in, dissolve between the first two clips, a title.
        transition(list, 1, R.id.buttonFade);
        transition(list, 2, R.id.buttonDissolve);
        ((EditText) list.findViewById(R.id.editTextTitle)).setText("Pancakes in 9 s");
        // Pausing the fragment saves the sequence, which is then read back for the project's
        // phase.
        sequence.onPause();

        Video video = SoldevikApplication.getInstance().getDataManager().findVideo(VideoJobs.PHASE);
        assertEquals("Pancakes in 9 s", video.getTitle());
        List<Segment> segments = video.getSegments();
        assertEquals(4, segments.size());
        // The first segment has no file and carries the opening fade.
        assertNull(segments.get(0).getFilename());
        assertEquals("fade", segments.get(0).getTransitionType());
        assertEquals(picked.getPath(), segments.get(1).getFilename());
        // The 3 s gallery clip gives 3000 ms, now in second place after the reorder.
        assertEquals(3000, segments.get(1).getTotalDuration());
        assertEquals(480, segments.get(1).getVideoWidth());
        assertEquals("crossfade", segments.get(1).getTransitionType());
        assertEquals(recorded.getPath(), segments.get(2).getFilename());
        assertEquals(2000, segments.get(2).getEndTimeMillis());
        assertTrue(segments.get(3).getBumper());
        // The bumper's duration is read from its downloaded file, so it is compared with that
        // file's duration rather than a fixed number.
        assertEquals(Media.durationMillis(segments.get(3).getFilename()), segments.get(3).getTotalDuration());
        sequence.onResume();

        // A long clip takes the video past 30 s: the preview is refused.
        File tooLong = VideoJobs.clip(folder.getRoot(), "long.mp4", 25, 160, 120, false);
        VideoJobs.importFromGallery(activity, tooLong);
        list.findViewById(R.id.buttonPreviewSubmit).performClick();
        VideoJobs.idle();
        assertEquals(activity.getString(R.string.please_ensure_that_), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof PreviewSubmitVideoFragment);
    }

    @Test
    public void refusesClipsThatPlayUpright() throws Exception {
        // Stored 320×240 and turned 90°, the first clip plays upright and is refused. Stored
        // 240×320 and turned 270°, the second clip plays in landscape and is taken.
        File upright = VideoJobs.rotated(VideoJobs.clip(folder.getRoot(), "upright.mp4", 1, 320, 240, true), 90);
        File turned = VideoJobs.rotated(VideoJobs.clip(folder.getRoot(), "turned.mp4", 1, 240, 320, true), 270);
        FragmentActivity activity = VideoJobs.openSequence(launch());
        ListView list = VideoJobs.sequence(activity).getView().findViewById(R.id.listViewSequence);

        VideoJobs.importFromGallery(activity, upright);
        assertEquals(activity.getString(R.string.error_unsupported_video_orientation), ShadowToast.getTextOfLatestToast());
        // The refused clip adds no row, so the list keeps its two items.
        assertEquals(2, list.getAdapter().getCount());

        // Stored upright but played turned to landscape: taken, with its turn.
        VideoJobs.importFromGallery(activity, turned);
        assertEquals(2 + 2, list.getAdapter().getCount());
        // Items are read past the header views, and the imported clip is at offset 1.
        com.soldevik.model.Segment segment = (com.soldevik.model.Segment) list.getAdapter().getItem(list.getHeaderViewsCount() + 1);
        assertEquals(turned.getPath(), segment.filename);
        assertEquals(270, segment.rotate);
    }

    @Test
    public void asksToInstallTheVideoModuleWhenItIsMissing() throws Exception {
        // With the module's package gone, Submit asks for it to be installed instead of opening
        // the sequence screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(VideoModule.PACKAGE);
        FragmentActivity activity = VideoJobs.openProject(launch());
        VideoJobs.submitButton(activity).performClick();
        VideoJobs.idle();
        assertEquals(activity.getString(R.string.ffmpeg_module_install_question),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(VideoJobs.sequence(activity));
    }

    /** Long-press the row at flat position from, move the finger onto the row at to, lift it. */
    private static void drag(ListView list, int from, int to) {
        // Rows are indexed by flat position minus the first visible one, because getChildAt only
        // covers attached views.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        // Idling the main looper for one second after the touch goes down turns it into a long
        // press that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        float y = target.getTop() + target.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y, 0));
        // The move and the lift land at the centre of the target row, with the same timestamp.
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, y, 0));
        VideoJobs.idle();
    }

    /** Open the transition of the row at flat position and choose a type. */
    private static void transition(ListView list, int position, int typeButton) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(R.id.buttonExpandTransition).performClick();
        VideoJobs.idle();
        // The row is fetched again after expanding, because the list may have rebound its views.
        row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(typeButton).performClick();
        VideoJobs.idle();
    }
}
