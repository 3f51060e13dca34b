/*
 * Checks the preview-and-submit screen for a two-clip sequence: rendering the preview, its
 * thumbnail and playback, and a submission that uploads the rendered video to the stub backend.
 * Before each test jane logs in, a sequence opens, two generated clips of different sizes are
 * imported from the gallery and the title is set. openPreview presses the sequence's preview
 * button and waits until the preview fragment fills the content frame.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Submission;
import com.soldevik.dao.Video;
import com.soldevik.host.Media;
import com.soldevik.host.PlayingVideoView;
import com.soldevik.stub.State;
import com.soldevik.video.VideoUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Installs the PlayingVideoView shadow for the isPlaying and getDuration checks below.
 */
@Config(shadows = PlayingVideoView.class)
public class PreviewSubmitVideoFragmentTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FragmentActivity activity;

    @Before
    public void openSequence() throws Exception {
        logIn("jane@example.com", "janepass");
        activity = VideoJobs.openSequence(launch());
        // The clips last 2 s at 320x240 and 3 s at 480x270, so the tests expect 5 s in all and
        // 480x270 as the widest size.
        VideoJobs.importFromGallery(activity, VideoJobs.clip(folder.getRoot(), "a.mp4", 2, 320, 240, true));
        VideoJobs.importFromGallery(activity, VideoJobs.clip(folder.getRoot(), "b.mp4", 3, 480, 270, false));
        ((EditText) VideoJobs.sequence(activity).getView().findViewById(R.id.editTextTitle)).setText("Two clips");
    }

    @Test
    public void rendersThePreviewAndPlaysIt() throws Exception {
        PreviewSubmitVideoFragment preview = openPreview();
        View view = preview.getView();
        ProgressBar progress = view.findViewById(R.id.progressBarTranscode);
        // The transcoding progress bar is visible while the preview renders; the wait lasts up to
        // 60 s.
        VideoJobs.waitFor(() -> progress.getVisibility() != View.VISIBLE, 60000);

        Video video = SoldevikApplication.getInstance().getDataManager().findVideo(VideoJobs.PHASE);
        File file = VideoUtils.getPreviewVideoFile(activity, video);
        assertTrue(file.isFile());
        // Half the screen's width, 16:9 like the widest clip; as long as the clips together.
        int width = activity.getResources().getDisplayMetrics().widthPixels / 2;
        assertEquals(width + "x" + width * 9 / 16, VideoJobs.probe(file, "stream=width,height", "v:0"));
        // The rendered length must be within 100 ms of the 2 s + 3 s total.
        assertEquals(5000, Media.durationMillis(file.getPath()), 100);
        assertEquals(5000, progress.getMax());
        assertEquals(5000, progress.getSecondaryProgress());

        // The thumbnail shows a frame of the preview at the screen's width.
        ImageView thumbnail = view.findViewById(R.id.imageViewThumbnail);
        // The thumbnail's bitmap is twice the preview's width, which is the full screen width.
        VideoJobs.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == width * 2, 30000);

        // Play: the surface comes up, the player opens the preview and runs to its end.
        VideoView player = view.findViewById(R.id.videoView);
        // The fake surface holder does not create the surface by itself, so each registered
        // callback is told surfaceCreated before play is pressed.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        view.findViewById(R.id.imageViewPlay).performClick();
        VideoJobs.idle();
        assertTrue(player.isPlaying());
        assertEquals(Media.durationMillis(file.getPath()), player.getDuration());
        assertEquals(View.INVISIBLE, thumbnail.getVisibility());
        // Advancing the main looper past the duration lets playback reach its end, after which the
        // thumbnail shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() + 100));
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
    }

    @Test
    public void submitsTheVideoToTheBackend() throws Exception {
        // My submissions is open on the details before the preview replaces them.
        SubmissionScreens.click(activity, R.id.buttonOther);
        SubmissionScreens.clickInDialog(R.id.buttonMySubmissions);
        PreviewSubmitVideoFragment preview = openPreview();
        View view = preview.getView();
        // Submit is enabled only after the accept box is ticked.
        view.findViewById(R.id.checkBoxAccept).performClick();
        assertTrue(view.findViewById(R.id.buttonSubmit).isEnabled());
        view.findViewById(R.id.buttonSubmit).performClick();

        // Success means the phase's local video is gone and the preview has left the content
        // frame; up to 120 s is allowed for rendering and upload.
        VideoJobs.waitFor(() -> SoldevikApplication.getInstance().getDataManager().findVideo(VideoJobs.PHASE) == null
                && !(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                        instanceof PreviewSubmitVideoFragment), 120000);
        assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        // Back on the details (their views made again), My submissions lists jane's entries, the new one first.
        SubmissionScreens.click(activity, R.id.buttonOther);
        SubmissionScreens.clickInDialog(R.id.buttonMySubmissions);
        ListView mine = activity.findViewById(R.id.phaseSubmissionsContainer).findViewById(R.id.listViewPhaseSubmissions);
        // jane has two entries now, the new one at position 0.
        VideoJobs.waitFor(() -> mine.getCount() == 2, 20000);
        assertEquals("Two clips", ((Submission) mine.getItemAtPosition(0)).getTitle());

        State.Submission submission = null;
        // Takes the last backend submission titled Two clips.
        for (State.Submission s : backend.submissions()) {
            if ("Two clips".equals(s.title)) {
                submission = s;
            }
        }
        assertEquals(VideoJobs.PHASE, submission.phaseCode);
        assertEquals("jane-doe", submission.author);
        // The stored upload is the clips rendered at the widest clip's size, 2 s + 3 s long.
        File uploaded = folder.newFile("uploaded.mp4");
        Files.write(uploaded.toPath(), backend.uploadBytes(submission.videoUrl));
        // The uploaded file has the widest clip's size, 480x270, not the preview's half-screen
        // size.
        assertEquals("480x270", VideoJobs.probe(uploaded, "stream=width,height", "v:0"));
        assertEquals("audio", VideoJobs.probe(uploaded, "stream=codec_type", "a:0"));
        assertEquals(5000, Media.durationMillis(uploaded.getPath()), 100);
    }

    private PreviewSubmitVideoFragment openPreview() {
        // The preview fragment replaces the sequence screen in the content frame; the wait allows
        // up to 5 s.
        VideoJobs.sequence(activity).getView().findViewById(R.id.buttonPreviewSubmit).performClick();
        VideoJobs.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof PreviewSubmitVideoFragment, 5000);
        return (PreviewSubmitVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
