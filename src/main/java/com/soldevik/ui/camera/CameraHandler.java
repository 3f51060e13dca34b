/*
 * Runs the camera and the live stream on a handler thread: the post methods queue messages from
 * any thread, and handleMessage dispatches them so camera and recorder setup and teardown happen
 * on this looper. Starting a recording builds an FFmpeg recorder writing FLV to the given URL,
 * registers this class as the preview callback and starts an AudioRecordThread sharing the
 * recorder, the recording flag and the mute flag. Preview frames release the audio latch until the
 * audio side reports it is capturing, then rotate or copy each frame into the recorder with a
 * timestamp measured from the start time. Progress and failures are reported back through
 * MainHandler.
 */
package com.soldevik.ui.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.soldevik.util.CameraOrientationHandler;
import com.soldevik.util.CameraUtils;
import com.soldevik.video.FFmpeg;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

public class CameraHandler extends Handler implements Camera.PreviewCallback {

    /**
     * Held around recorder stop and release here and around recordSamples in the audio thread, so
     * the two never overlap.
     */
    public static final Object RECORDER_LOCK = new Object();
    private static final String TAG = CameraHandler.class.getSimpleName();
    /**
     * Message codes for handleMessage; ROTATE_CAMERA is sent only from inside this class, with
     * degrees in arg1.
     */
    private static final int START_PREVIEW = 0;
    private static final int STOP_PREVIEW = 1;
    private static final int START_RECORDING = 2;
    private static final int STOP_RECORDING = 3;
    private static final int ROTATE_CAMERA = 4;
    private static final int SWITCH_CAMERA = 5;
    private static final int TOGGLE_CAMERA_FLASH = 6;
    private static final int MUTE = 7;
    private static final int AUTO_FOCUS = 8;
    private static final int ZOOM = 9;
    private static final int TERMINATE = 10;

    private Camera camera;
    private Camera.Size size;
    private FFmpegFrameRecorder recorder;
    /**
     * Scratch array the rotation routines write into before the result is copied into the frame
     * buffer; reallocated for each recording.
     */
    private byte[] rotatedYuvImage;
    /**
     * Single reusable frame whose first image buffer receives every recorded camera frame.
     */
    private Frame yuvImage;

    private int cameraId;
    private int desiredWidth;
    private int desiredHeight;
    private int desiredBitrate;
    private String desiredCodec;
    /**
     * Passed by reference to the current audio thread and replaced by a fresh object after each
     * stop, so the next recording's flag is a different object from the one the previous audio
     * thread still reads.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Shared with every audio thread and kept across recordings; flipped by MUTE.
     */
    private AtomicBoolean mute = new AtomicBoolean(false);
    private final MainHandler mainHandler;
    private CountDownLatch startRecordingAudioLatch;
    private AudioRecordThread audioRecordThread;
    private CameraOrientationHandler cameraOrientationHandler;
    private SurfaceHolder surfaceHolder;
    /**
     * Whether the first counted-down latch should report onRecordStarted to the UI.
     */
    private boolean notifyAboutStartStopRecording = false;
    /**
     * Wall-clock base for video timestamps; reset on every preview frame until audio is capturing.
     */
    private long startTime;
    /**
     * Degrees applied to each recorded frame; 0 copies frames unrotated.
     */
    private int rotateDegrees;
    private FragmentActivity activity;
    private String broadcastingUrl;
    /**
     * Non-zero while a stop or terminate is pending; volatile because the post methods write it
     * from caller threads while FFmpeg's I/O reads it through the callback below.
     */
    private volatile long stopBroadcastingTimestamp = 0;
    // Interrupts blocking FFmpeg I/O once stopping has taken longer than 500 ms
    private AVIOInterruptCB.Callback_Pointer callback_pointer = new AVIOInterruptCB.Callback_Pointer() {

        @Override
        public int call(Pointer pointer) {
            // Example: a stop is posted at time T; at T+600 ms a blocking write is still stuck, so
            // this returns 1 and FFmpeg aborts the I/O, while at 500 ms or less, or with no stop
            // pending, it returns 0.
            if (stopBroadcastingTimestamp > 0) {
                long delta = System.currentTimeMillis() - stopBroadcastingTimestamp;
                if (delta > 500) {
                    return 1;
                }
            }
            return 0;
        }
    };

    private LinkedList<Long> times = new LinkedList<>();
    private long fpsTimestamp = 0;
    private int frameCount = 0;

    /**
     * Must be given the looper that will own the camera; sends ON_CREATED once the fields are set.
     */
    public CameraHandler(FragmentActivity activity, Looper looper, MainHandler mainHandler,
                         int desiredWidth, int desiredHeight, int desiredBitrate, String desiredCodec) {
        super(looper);
        this.activity = activity;
        this.mainHandler = mainHandler;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.desiredBitrate = desiredBitrate;
        this.desiredCodec = desiredCodec;

        this.cameraOrientationHandler = new CameraOrientationHandler(activity);

        mainHandler.notifyCreated();
    }

    public void postStartRecording(String broadcastingUrl) {
        sendMessage(obtainMessage(START_RECORDING, broadcastingUrl));
    }

    /**
     * The timestamp is recorded before queuing so the interrupt callback can cut a blocked network
     * write after 500 ms even while this looper is stuck inside it and cannot yet handle the
     * message.
     */
    public void postStopRecording(boolean dueToFailure) {
        stopBroadcastingTimestamp = System.currentTimeMillis();
        sendMessage(obtainMessage(STOP_RECORDING, dueToFailure));
    }

    public void postStartPreview(SurfaceHolder surfaceHolder) {
        sendMessage(obtainMessage(START_PREVIEW, surfaceHolder));
    }

    public void postStopPreview() {
        sendMessage(obtainMessage(STOP_PREVIEW));
    }

    public void postSwitchCamera() {
        sendMessage(obtainMessage(SWITCH_CAMERA));
    }

    public void postToggleCameraFlash() {
        sendMessage(obtainMessage(TOGGLE_CAMERA_FLASH));
    }

    public void postMute() {
        sendMessage(obtainMessage(MUTE));
    }

    public void postAutoFocus() {
        sendMessage(obtainMessage(AUTO_FOCUS));
    }

    /**
     * newDistance is a ratio; see zoom for how it maps to a zoom level.
     */
    public void postZoom(float newDistance) {
        sendMessage(obtainMessage(ZOOM, newDistance));
    }

    public void postTerminate() {
        // Same early timestamp as postStopRecording, since terminate also stops recording.
        stopBroadcastingTimestamp = System.currentTimeMillis();
        sendMessage(obtainMessage(TERMINATE));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START_PREVIEW:
                SurfaceHolder holder = (SurfaceHolder) msg.obj;

                createCameraAndStartPreview(holder);
                break;

            case STOP_PREVIEW:
                // Recording depends on the camera and its preview callback, so it is stopped
                // before the camera is released.
                stopRecording(false);
                stopPreviewAndReleaseCamera();
                break;

            case START_RECORDING:
                String broadcastingUrl = (String) msg.obj;
                startRecording(broadcastingUrl);
                break;

            case STOP_RECORDING:
                boolean dueToFailure = (boolean) msg.obj;
                stopRecording(dueToFailure);
                break;

            case ROTATE_CAMERA:
                int rotateDegrees = msg.arg1;
                rotateCamera(rotateDegrees);
                break;

            case SWITCH_CAMERA:
                // Uses the holder saved by the last START_PREVIEW.
                switchCamera(surfaceHolder);
                break;

            case TOGGLE_CAMERA_FLASH:
                CameraUtils.toggleFlashLight(camera);
                break;

            case MUTE:
                toggleMute();
                break;

            case AUTO_FOCUS:
                autoFocus();
                break;

            case ZOOM:
                float newDistance = (float) msg.obj;
                zoom(newDistance);
                break;

            case TERMINATE:
                terminate();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the camera only when none is open; a repeated START_PREVIEW on an open camera just
     * refreshes the display orientation and restarts the preview. An IOException or
     * RuntimeException releases the camera so the next attempt reopens it, and reports the failure
     * to the UI.
     */
    private void createCameraAndStartPreview(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        try {
            if (camera == null) {
                camera = Camera.open(cameraId);

                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                camera.setDisplayOrientation(CameraUtils
                        .getVideoOrientationHint(rotation, cameraId));

                Camera.Parameters cameraParameters = camera.getParameters();
                // The chosen preview size also fixes the recorder's frame size later.
                size = CameraUtils.getClosesPreviewSize(desiredWidth, desiredHeight,
                        cameraParameters);

                camera.setPreviewDisplay(surfaceHolder);
                cameraParameters.setPreviewSize(size.width, size.height);
                CameraUtils.setClosestFps(cameraParameters, 30);
                camera.setParameters(cameraParameters);

                // Listening for device rotation
                cameraOrientationHandler.setOnSurfaceRotation(new CameraOrientationHandler.OnSurfaceRotation() {

                    @Override
                    public void onReverseRotation(int displayOrientationDegree) {
                        // Remove pending messages -> work only with last rotation
                        removeMessages(ROTATE_CAMERA);

                        // Rotate camera
                        sendMessageDelayed(obtainMessage(ROTATE_CAMERA,
                                displayOrientationDegree, 0), 500);

                        // Call rotate flash views
                        mainHandler.notifyDeviceRotated(displayOrientationDegree);
                    }
                });

                cameraOrientationHandler.setCameraId(cameraId);

                // Notify main UI before the preview is started
                mainHandler.notifySizeChanged(size.width, size.height);

                // Notify main UI
                mainHandler.notifyPreviewStarted(Camera.getNumberOfCameras());

                String message = "startPreview | size " + size.width + "x" + size.height;
            } else {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                camera.setDisplayOrientation(CameraUtils
                        .getVideoOrientationHint(rotation, cameraId));
            }
            // Both branches end here, so preview restarts on every START_PREVIEW.
            camera.startPreview();

            // Start listening for device rotation changes
            cameraOrientationHandler.start();
        } catch (IOException | RuntimeException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }

            // Notify main UI that starting camera preview failed
            mainHandler.notifyStartPreviewFailed();
        }
    }

    /**
     * Stops orientation events first and drops queued rotations so none runs against a released
     * camera.
     */
    private void stopPreviewAndReleaseCamera() {
        // Stop listening for device rotation
        cameraOrientationHandler.stop();

        // Remove pending messages
        removeMessages(ROTATE_CAMERA);

        if (camera != null) {
            // Call stopPreview() to stop updating the preview surface
            camera.stopPreview();

            // Release the camera for use by other applications
            camera.release();
            camera = null;
        }
    }

    @DebugLog
    private void rotateCamera(int rotateDegrees) {
        // Applies the degrees only once they match the orientation the window reports, otherwise
        // asks again 50 ms later, e.g. while the sensor reports 90 but the display still maps to
        // 0. The stored value also changes the rotation of frames recorded after it.
        try {
            if (camera != null) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotateDegrees == CameraUtils.getVideoOrientationHint(rotation, cameraId)) {
                    camera.setDisplayOrientation(rotateDegrees);
                    this.rotateDegrees = rotateDegrees;
                } else {
                    String message = "ROTATE_CAMERA: rotateDegrees " + rotateDegrees
                            + " | activity "
                            + CameraUtils.getVideoOrientationHint(rotation, cameraId);
                    sendMessageDelayed(obtainMessage(ROTATE_CAMERA, rotateDegrees, 0), 50);
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Apart from saving the URL and the notify flag, does nothing when no camera is open or a
     * recording is already running; a recorder start failure goes through stopRecording(true),
     * which reports failure.
     */
    private void startRecording(String broadcastingUrl) {
        this.broadcastingUrl = broadcastingUrl;
        // Sets main UI update
        notifyAboutStartStopRecording = true;

        // Remove pending messages
        removeMessages(ROTATE_CAMERA);

        if (camera != null && !recording.get()) {
            // A fresh latch per recording; the new audio thread waits on it.
            startRecordingAudioLatch = new CountDownLatch(1);

            try {
                createAndStartRecordersInternal();
            } catch (FrameRecorder.Exception e) {
                // Failed starting media recorder!
                stopRecording(true);
            }
        }
    }

    private void stopRecording(boolean dueToFailure) {
        notifyAboutStartStopRecording = true;

        // It safely can be called from other places, when recording
        // already stopped
        if (camera != null && recording.get()) {
            // The flag is cleared before taking RECORDER_LOCK, so the audio thread, which checks
            // it under that lock, exits instead of writing to a stopped recorder; removing the
            // preview callback keeps frames away too.
            recording.set(false);

            audioRecordThread.interrupt();

            camera.setPreviewCallback(null);
            try {
                synchronized (RECORDER_LOCK) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }

            // Clearing the timestamp keeps the interrupt callback from aborting I/O of a later
            // recorder.
            stopBroadcastingTimestamp = 0L;

            // Instantiate a new object for the next recording
            recording = new AtomicBoolean(false);

            if (!dueToFailure) {
                // Notify main UI about record stopped
                mainHandler.notifyRecordStopped();
            }
        }

        // Failure is reported even when nothing was recording, e.g. when the recorder failed to
        // start.
        if (dueToFailure) {
            mainHandler.notifyRecordFailed();
        }
    }

    private void restartRecording() {
        notifyAboutStartStopRecording = false;

        if (camera != null) {
            // Stop media recorder
            if (recording.get()) {
                recording.set(false);

                try {
                    camera.setPreviewCallback(null);
                    synchronized (RECORDER_LOCK) {
                        recorder.stop();
                        recorder.release();
                    }
                } catch (FrameRecorder.Exception e) {
                }

                // Instantiate a new object for the next recording
                recording = new AtomicBoolean(false);
            }

            // Start
            startRecordingAudioLatch = new CountDownLatch(1);

            try {
                createAndStartRecordersInternal();
            } catch (FrameRecorder.Exception e) {
                // Failed starting media recorder!
                stopRecording(true);
            }
        }
    }

    /**
     * Preview callbacks run on this looper, so no frame can reach the recorder before this method
     * returns with the flag set; the recorder is started before the callback and the audio thread
     * are attached.
     */
    private void createAndStartRecordersInternal() throws FrameRecorder.Exception {
        stopBroadcastingTimestamp = 0L;

        rotateDegrees = cameraOrientationHandler.getRotationDegrees();

        // YUV420 frame: 12 bits per pixel
        rotatedYuvImage = new byte[size.width * size.height * 3 / 2];

        int width = size.width;
        int height = size.height;

        yuvImage = new Frame(width, height, Frame.DEPTH_UBYTE, 2);

        // The last argument is the audio channel count: mono, matching the audio thread.
        recorder = new FFmpegFrameRecorder(broadcastingUrl, width, height, 1);
        recorder.setFormat("flv");
        recorder.setVideoBitrate(desiredBitrate);
        // A keyframe every 60 frames, i.e. every 2 seconds at the 30 fps set below.
        recorder.setGopSize(60);
        String bitrateMessage = "bitrate " + desiredBitrate;
        String codecMessage = "codec " + desiredCodec;

        // Any other name, including Default, leaves the codec to the recorder's default.
        if (!"Default".equals(desiredCodec)) {
            if ("x264".equals(desiredCodec)) {
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                recorder.setVideoOption("preset", "ultrafast");
            } else if ("MPEG4".equals(desiredCodec)) {
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            }
        }

        // Matches the 44100 Hz capture rate in AudioRecordThread.
        recorder.setSampleRate(44100);
        recorder.setFrameRate(30);
        recorder.setVideoOption("threads", "16");

        // Lets FFmpeg poll callback_pointer during blocking I/O, so a pending stop can abort a
        // stalled connection.
        AVIOInterruptCB cb = new AVIOInterruptCB();
        cb.callback(callback_pointer);
        recorder.setInterruptCallback(cb);

        recorder.start();

        // Provisional; onPreviewFrame keeps resetting it until audio capture is running.
        startTime = System.currentTimeMillis();

        camera.setPreviewCallback(this);

        audioRecordThread = new AudioRecordThread(this, startRecordingAudioLatch, recorder,
                recording, mute);
        audioRecordThread.start();

        // Indicate for camera onPreviewFrame that recording is ready
        recording.set(true);
    }

    private void switchCamera(SurfaceHolder surfaceHolder) {
        stopPreviewAndReleaseCamera();

        // Cycles through camera ids, e.g. with 2 cameras 0 -> 1 -> 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();

        createCameraAndStartPreview(surfaceHolder);
    }

    private void toggleMute() {
        // Toggle mute
        mute.set(!mute.get());
    }

    /**
     * Starts a focus pass only in auto or macro mode; any RuntimeException from the camera is
     * ignored.
     */
    private void autoFocus() {
        try {
            String focusMode = camera.getParameters().getFocusMode();
            String message = "focusMode: " + focusMode;

            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                    || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        String message = "onAutoFocus success: " + success;
                    }
                });
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Scales the pinch ratio by the max zoom and adds it to the current level, clamped to 0..max.
     * Example: max 60, current 10, ratio 1.5 gives 10 + 30 = 40; ratio 0.5 gives 10 - 30 = -20,
     * clamped to 0.
     */
    private void zoom(float newDistance) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();

        if (parameters.isZoomSupported()) {
            int value = parameters.getZoom();

            int nextZoom = value + (int) (parameters.getMaxZoom() * (newDistance - 1));

            if (nextZoom > parameters.getMaxZoom()) {
                nextZoom = parameters.getMaxZoom();
            } else if (nextZoom < 0) {
                nextZoom = 0;
            }

            String message = "zoom: " + value + " -> " + nextZoom;

            parameters.setZoom(nextZoom);
            camera.setParameters(parameters);
        }
    }

    private void terminate() {
        // Stop recording BEFORE terminate !!!
        stopRecording(false);

        // Notify main that we are destroyed
        mainHandler.notifyDestroyed();

        // Quitting the looper ends message handling on this thread, so later posts are not
        // handled.
        getLooper().quit();
    }

    /**
     * Two phases: until the audio thread reports capturing, each frame resets startTime and the
     * first one counts down the latch, notifying the UI if asked; after that, frames are recorded
     * while the flag holds. Any exception while recording stops with failure.
     */
    @Override
    public void onPreviewFrame(byte[] rawImage, Camera camera) {
        long timestamp = System.currentTimeMillis();

        if (!audioRecordThread.isRecording()) {
            // Wait for first buffer was read
            startTime = System.currentTimeMillis();

            if (startRecordingAudioLatch.getCount() > 0) {
                startRecordingAudioLatch.countDown();

                if (notifyAboutStartStopRecording) {
                    mainHandler.notifyRecordStarted();
                }
            }
        } else {
            if (recording.get()) {
                try {
                    if (rotateDegrees != 0) {
                        // Rotate frame. Do not change order, do it on arrays ONLY
                        rotateYUV420(rotateDegrees, rawImage,
                                (ByteBuffer) yuvImage.image[0], size.width, size.height);
                    } else {
                        // Put data without rotation
                        ((ByteBuffer) yuvImage.image[0].position(0)).put(rawImage);
                    }

                    // Recorder timestamps are in microseconds and only move forward: 2.5 s after
                    // start gives 2500000, applied only if the recorder is not already past it.
                    long t = 1000 * (System.currentTimeMillis() - startTime);
                    if (t > recorder.getTimestamp()) {
                        recorder.setTimestamp(t);
                    }
                    recorder.record(yuvImage);
                } catch (FrameRecorder.Exception e) {
                    // Failed recording video
                    stopRecording(true);
                } catch (Exception e) {
                    // Failed recording video
                    stopRecording(true);
                }
            }
        }
    }

    /**
     * The parameter named rotatedYuvImage is the frame's buffer and shadows the scratch field,
     * which is reached through this.
     */
    private void rotateYUV420(int rotateDegree, byte[] yuvImage,
                              ByteBuffer rotatedYuvImage, int imageWidth, int
                                      imageHeight) throws Exception {
        FFmpeg ffmpeg = FFmpeg.getInstance();

        if (rotateDegree == 90) {
            ffmpeg.rotateFrame90(yuvImage, this.rotatedYuvImage, imageWidth,
                    imageHeight);
        } else if (rotateDegree == 180) {
            ffmpeg.rotateFrame180(yuvImage, this.rotatedYuvImage, imageWidth,
                    imageHeight);
        } else if (rotateDegree == 270) {
            ffmpeg.rotateFrame270(yuvImage, this.rotatedYuvImage, imageWidth,
                    imageHeight);
        }
        rotatedYuvImage.position(0);
        rotatedYuvImage.put(this.rotatedYuvImage);
    }

}
