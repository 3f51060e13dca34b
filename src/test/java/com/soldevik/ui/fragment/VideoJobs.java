/*
 * Helpers shared by the video job tests: they make and inspect clips with the ffmpeg and ffprobe
 * command-line tools, walk from the project list to the project details and its SequenceFragment,
 * and wait on conditions. Each tool run must exit with 0, or the calling test fails. waitFor
 * repeats a fixed turn: run services, advance the main looper by 100 ms of device time, test the
 * condition, sleep 10 ms. Its timeout is measured in wall-clock time. openSequence builds on
 * openProject, and importFromGallery expects the sequence screen that openSequence leaves open.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;

import com.soldevik.R;
import com.soldevik.dao.Project;
import com.soldevik.host.Host;
import com.soldevik.host.Media;
import com.soldevik.type.ProjectGroup;
import com.soldevik.ui.fragment.dialog.ImportMediaDialogFragment;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the video job tests share: the clips they record, the way to the sequence screen, waiting. */
final class VideoJobs {

    /**
     * Project alias and phase code the video tests work against.
     */
    static final String PROJECT = "reel-kitchen";
    static final String PHASE = "RK-VIDEO";

    private VideoJobs() {
    }

    /** A copy of the clip that players turn by the given clockwise degrees, as phones record upright. */
    static File rotated(File clip, int degrees) throws IOException, InterruptedException {
        // The copy sits next to the clip, named with the degrees in front. For example, 90 on
        // clip.mp4 gives 90-clip.mp4 tagged rotate=(360 - 90) % 360 = 270, and 0 gives a tag of 0.
        // With -c copy only the metadata changes, and the streams are not re-encoded.
        File file = new File(clip.getParentFile(), degrees + "-" + clip.getName());
        // ffmpeg's rotate tag counts counter-clockwise.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", clip.getPath(), "-c", "copy",
                "-metadata:s:v:0", "rotate=" + (360 - degrees) % 360, file.getPath()).inheritIO().start().waitFor());
        return file;
    }

    /** A clip made by Debian's ffmpeg: a test pattern with a tone unless silent. */
    static File clip(File dir, String name, double seconds, int width, int height, boolean sound)
            throws IOException, InterruptedException {
        // seconds is written with String.valueOf, so 2 seconds becomes "2.0". -y overwrites an
        // existing file.
        File file = new File(dir, name);
        String length = String.valueOf(seconds);
        // With sound, a 440 Hz tone joins the pattern and -shortest ends the file with the shorter
        // stream. The silent variant uses testsrc2 and has no audio stream at all. Both use 15
        // frames per second, H.264 and yuv420p.
        ProcessBuilder pb = sound
                ? new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                        "testsrc=size=" + width + "x" + height + ":rate=15:duration=" + length, "-f", "lavfi", "-i",
                        "sine=frequency=440:duration=" + length, "-c:v", "libx264", "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath())
                : new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                        "testsrc2=size=" + width + "x" + height + ":rate=15:duration=" + length,
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getPath());
        assertEquals(0, pb.inheritIO().start().waitFor());
        return file;
    }

    /** What ffprobe reads of a file's stream, e.g. "480x270" for stream=width,height of v:0. */
    static String probe(File file, String entries, String stream) throws IOException, InterruptedException {
        // csv=p=0 drops the section name and s=x joins the values with "x", so width,height prints
        // as one "480x270" line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entries,
                "-of", "csv=p=0:s=x", file.getPath()).start();
        // Standard output is read to its end before waitFor, so a full pipe cannot stall the
        // process while this thread waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** From the project list: the instant project's details, its Record button. */
    static FragmentActivity openSequence(FragmentActivity activity) {
        // openProject returns once the details screen's Submit button is activated. Only then does
        // the click reach the sequence screen.
        openProject(activity);
        submitButton(activity).performClick();
        // The screen is ready once its project update is over (the spinner is hidden on resume).
        waitFor(() -> sequence(activity) != null && sequence(activity).isResumed()
                && sequence(activity).getView().findViewById(R.id.bullView).getVisibility() != View.VISIBLE, 20000);
        return activity;
    }

    /** From the project list: the instant project's details. */
    static FragmentActivity openProject(FragmentActivity activity) {
        return openProject(activity, PROJECT);
    }

    /** From the project list: an instant project's details. */
    static FragmentActivity openProject(FragmentActivity activity, String alias) {
        // The group index is taken from the ProjectGroup enum order. The wait lasts until the
        // adapter holds the alias, that is, until the projects have loaded.
        ExpandableListView list = activity.findViewById(R.id.listViewProjects)
                .findViewById(android.R.id.list);
        int group = ProjectGroup.INSTANT.ordinal();
        waitFor(() -> childPosition(list, group, alias) >= 0, 20000);
        list.expandGroup(group);
        int child = childPosition(list, group, alias);
        // Expanding lays the rows out only on a later pass, so there must be children before a
        // view is taken by its offset from the first visible position.
        waitFor(() -> list.getChildCount() > 0, 5000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        waitFor(() -> submitButton(activity) != null && submitButton(activity).isActivated(), 20000);
        return activity;
    }

    /** Picks a clip in the gallery through the sequence's import dialog. */
    static void importFromGallery(FragmentActivity activity, File clip) {
        // The import dialog is shown as a child fragment of the sequence and appears only after
        // the looper runs, hence the wait.
        SequenceFragment sequence = sequence(activity);
        sequence.getView().findViewById(R.id.buttonImportMedia).performClick();
        waitFor(() -> importDialog(sequence) != null, 5000);
        importDialog(sequence).getView().findViewById(R.id.buttonGallery).performClick();
        // The gallery button must start an ACTION_PICK for a result. It is answered with the URI
        // that Media.addVideo returns for the clip.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.addVideo(clip)));
    }

    static ImportMediaDialogFragment importDialog(SequenceFragment sequence) {
        // Only an added fragment with a view counts, so a dialog that is still being dismissed is
        // skipped.
        for (Fragment f : sequence.getChildFragmentManager().getFragments()) {
            if (f instanceof ImportMediaDialogFragment && f.isAdded() && f.getView() != null) {
                return (ImportMediaDialogFragment) f;
            }
        }
        return null;
    }

    /** Runs the main looper, frames (layout, drawing) included. */
    static void idle() {
        // Advancing the looper clock by 100 ms lets delayed tasks and frame callbacks due in that
        // span run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Like Host.waitFor, with the device's clock running so that frames are drawn. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is tested at least once, even with a zero timeout. Each turn moves device
        // time by 100 ms and wall time by at least 10 ms, so device time runs ahead of the
        // wall-clock timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Host.runServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static SequenceFragment sequence(FragmentActivity activity) {
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null while the content frame holds anything other than the details screen, so callers
        // can poll this during navigation.
        if (!(details instanceof ProjectDetailsFragment)) {
            return null;
        }
        return (SequenceFragment) details.getChildFragmentManager().findFragmentById(R.id.submitContainer);
    }

    static View submitButton(FragmentActivity activity) {
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null until the details fragment exists and has created its view.
        return details instanceof ProjectDetailsFragment && details.getView() != null
                ? details.getView().findViewById(R.id.buttonSubmit) : null;
    }

    private static int childPosition(ExpandableListView list, int group, String alias) {
        // Returns the child index of the project with the alias, or -1 while the adapter lacks it.
        // Children that are not Projects are passed over.
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            Object child = list.getExpandableListAdapter().getChild(group, i);
            if (child instanceof Project && alias.equals(((Project) child).getAlias())) {
                return i;
            }
        }
        return -1;
    }
}
