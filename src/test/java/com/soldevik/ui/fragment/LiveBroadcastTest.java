package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.LiveCameraActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.broadcasting.LiveStreamSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live broadcast from a streaming project's details to an RTMP ingest (Debian's ffmpeg
 * listening on stub.rtmp.port), with the host's camera and microphone (stubs/host DeviceCamera).
 */
public class LiveBroadcastTest extends AppTestBase {

    private static final int WIDTH = 640, HEIGHT = 480;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process ingest;
    private File flv;
    private MainActivity main;
    private ShadowActivity.IntentForResult toCamera;
    private ActivityController<LiveCameraActivity> camera;
    private State.Stream stream;

    @After
    public void ingestOff() {
        if (ingest != null) {
            ingest.destroyForcibly();
        }
    }

    @Test
    public void broadcastsToTheIngestAndStopsAtTheBackend() throws Exception {
        goLive();

        // Pings run every 5 s while live.
        long before = stream.lastPing;
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveCameraFragment.PING_LIVE_STREAM_DELAY));
        Host.waitFor(() -> stream.lastPing > before, 10000);
        assertFalse(stream.closed);

        // Stop: the recorder ends the stream at the ingest and the stream is closed at the backend.
        View record = camera.get().findViewById(R.id.buttonRecord);
        record.performClick();
        Host.waitFor(() -> stream.closed && !record.isActivated(), 20000);
        assertTrue(ingest.waitFor(20, TimeUnit.SECONDS));
        // The file the ingest wrote: video frames as the camera gave them, and the microphone's sound.
        String probe = run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,width,height,nb_read_frames", "-of", "csv=p=0", flv.getPath());
        Matcher video = Pattern.compile("video," + WIDTH + "," + HEIGHT + ",(\\d+)").matcher(probe);
        assertTrue(probe, video.find() && Integer.parseInt(video.group(1)) >= 30 && probe.contains("audio"));

        // Close: the session goes back to the project's broadcast form.
        camera.get().findViewById(R.id.buttonClose).performClick();
        assertTrue(camera.get().isFinishing());
        // The system takes the result as the activity finishes, parcelled.
        int resultCode = shadowOf(camera.get()).getResultCode();
        Parcel parcel = Parcel.obtain();
        shadowOf(camera.get()).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        result.setExtrasClassLoader(LiveStreamSession.class.getClassLoader());
        leaveCamera();
        assertEquals(Activity.RESULT_OK, resultCode);
        LiveStreamSession session = result.getParcelableExtra(LiveCameraFragment.LIVE_STREAM_SESSION);
        assertNull(session.getLiveStream());
        shadowOf(main).receiveResult(toCamera.intent, resultCode, result);
        Host.settle();
    }

    @Test
    public void aStreamClosedByTheBackendEndsTheBroadcast() throws Exception {
        goLive();
        // The backend closes the stream (as it does when pings stop); the next ping is told so.
        stream.closed = true;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveCameraFragment.PING_LIVE_STREAM_DELAY));
        View record = camera.get().findViewById(R.id.buttonRecord);
        Host.waitFor(() -> !record.isActivated() && record.isEnabled(), 20000);
        assertEquals(camera.get().getString(R.string.broadcast_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ingest.waitFor(20, TimeUnit.SECONDS));
        leaveCamera();
    }

    /** Project list, the streaming project, Broadcast, the form, Go live; until frames flow to the ingest. */
    private void goLive() throws Exception {
        logIn("jane@example.com", "janepass");
        main = launch();
        VideoJobs.openProject(main, "live-stage");
        VideoJobs.submitButton(main).performClick();
        Host.settle();
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View form = details.getChildFragmentManager().findFragmentById(R.id.submitContainer).getView();
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("Friday set");
        ((EditText) form.findViewWithTag("description")).setText("Songs from the garage");
        ((EditText) form.findViewById(R.id.editTextCode)).setText("STAGE42");
        form.findViewById(R.id.buttonContinue).performClick();
        toCamera = shadowOf(main).getNextStartedActivityForResult();

        // The phone turns to landscape (ROTATION_90: the back camera's frames need no rotation) for
        // the camera screen, whose surface then appears.
        Host.turn(true);
        camera = Robolectric.buildActivity(LiveCameraActivity.class, toCamera.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.surfaces(camera.get().getWindow().getDecorView(), true));

        // The preview starts and it goes live by itself: it asks for a stream, and the ingest
        // listens on the stream's URL before the answer reaches the app.
        View record = camera.get().findViewById(R.id.buttonRecord);
        until(() -> !record.isEnabled(), () -> shadowOf(Looper.getMainLooper()).idle());
        until(() -> !backend.streams().isEmpty(), Host::runServices);
        stream = backend.streams().get(0);
        assertEquals("Friday set", stream.title);
        assertEquals("Songs from the garage", stream.description);
        assertEquals("STAGE42", stream.participationCode);
        flv = folder.newFile("ingest.flv");
        ingest = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-listen", "1", "-i",
                stream.rtmpUrl + "/" + stream.streamKey, "-c", "copy", flv.getPath())
                .redirectErrorStream(true).redirectOutput(folder.newFile("ingest.log")).start();
        String port = String.format(":%04X 00000000:0000 0A", Integer.parseInt(stream.rtmpUrl.replaceAll(".*:(\\d+).*", "$1")));
        until(() -> listening(port), () -> { });
        Host.waitFor(() -> record.isActivated(), 20000);
    }

    private static void until(BooleanSupplier done, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("not within 20 s", System.currentTimeMillis() < end);
            step.run();
            Thread.sleep(10);
        }
    }

    /** The camera screen leaves the foreground: its surface goes as it stops. */
    private void leaveCamera() {
        camera.pause();
        Host.surfaces(camera.get().getWindow().getDecorView(), false);
        camera.stop().destroy();
        Host.settle();
    }

    private static boolean listening(String entry) {
        try {
            return Files.readString(Paths.get("/proc/net/tcp")).contains(entry);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
