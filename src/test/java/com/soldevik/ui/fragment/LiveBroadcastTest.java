package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.LiveCameraActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.broadcasting.LiveStreamSession;
import com.soldevik.ui.camera.CameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 29: a live broadcast from a streaming project's details to an RTMP ingest (Debian's ffmpeg
 * listening on stub.rtmp.port), with Robolectric's camera and microphone fed as a device feeds them.
 */
public class LiveBroadcastTest extends AppTestBase {

    private static final int WIDTH = 640, HEIGHT = 480;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process ingest;
    private File flv;
    private volatile boolean sensorOn;
    private MainActivity main;
    private ShadowActivity.IntentForResult toCamera;
    private ActivityController<LiveCameraActivity> camera;
    private State.Stream stream;

    @Before
    public void phone() {
        // One back camera mounted at 90 degrees; the phone is held in landscape (ROTATION_90), so
        // the preview frames need no rotation. The microphone delivers a tone in real time.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowAudioRecord.setSourceProvider(audioRecord -> new Microphone());
    }

    @After
    public void phoneOff() {
        sensorOn = false;
        ShadowAudioRecord.clearSource();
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

        // The phone turns to landscape for the camera screen, whose surface then appears.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        camera = Robolectric.buildActivity(LiveCameraActivity.class, toCamera.intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder surface = surface();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(0, 1280, 720);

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

        // The camera's sensor: preview frames at 30 fps on the camera's thread.
        CameraHandler handler = ReflectionHelpers.getField(camera.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content), "cameraHandler");
        Handler cameraThread = new Handler(handler.getLooper());
        sensorOn = true;
        new Thread(() -> {
            for (int n = 0; sensorOn; n++) {
                byte[] frame = frame(n);
                cameraThread.post(() -> {
                    Camera device = ReflectionHelpers.getField(handler, "camera");
                    if (device != null && shadowOf(device).isPreviewing()) {
                        shadowOf(device).invokePreviewCallback(frame);
                    }
                });
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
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

    private ShadowSurfaceView.FakeSurfaceHolder surface() {
        ViewGroup preview = camera.get().findViewById(R.id.camera_preview);
        for (int i = 0; i < preview.getChildCount(); i++) {
            if (preview.getChildAt(i) instanceof SurfaceView) {
                return ((ShadowSurfaceView) shadowOf(preview.getChildAt(i))).getFakeSurfaceHolder();
            }
        }
        throw new AssertionError("no camera surface");
    }

    /** The camera screen leaves the foreground: its surface goes as it stops. */
    private void leaveCamera() {
        camera.pause();
        ShadowSurfaceView.FakeSurfaceHolder surface = surface();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        camera.stop().destroy();
        sensorOn = false;
        Host.settle();
    }

    /** A 440 Hz tone, read as fast as a microphone records it. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long start, read;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (8000 * Math.sin((read + i) * 2 * Math.PI * 440 / 44100));
            }
            read += size;
            try {
                TimeUnit.NANOSECONDS.sleep(start + read * 1_000_000_000L / 44100 - System.nanoTime());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** An NV21 frame of a moving gradient. */
    private static byte[] frame(int n) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                nv21[y * WIDTH + x] = (byte) (x + y + 4 * n);
            }
        }
        for (int i = WIDTH * HEIGHT; i < nv21.length; i++) {
            nv21[i] = (byte) (i % WIDTH < WIDTH / 2 ? 90 : 170);
        }
        return nv21;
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
