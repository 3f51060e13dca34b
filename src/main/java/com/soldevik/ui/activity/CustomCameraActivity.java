/*
 * Records a video and returns its absolute path to the caller as the OUTPUT_FILENAME result extra.
 * The layout decides what happens. Without a camera_preview frame, only an action bar and a rotate
 * prompt are set up. With the frame and the native flag set, the system video capture screen is
 * launched once and its result is relayed. Otherwise the activity runs its own camera. In that
 * mode, onResume opens the camera and preview, the record button toggles MediaRecorder on and off,
 * and onPause stops recording and releases everything. The camera is unlocked for the recorder and
 * locked again on release.
 */
package com.soldevik.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevik.R;
import com.soldevik.ui.view.CameraPreview;
import com.soldevik.util.CameraUtils;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;
import com.soldevik.video.VideoUtils;

import java.io.File;
import java.io.IOException;

public class CustomCameraActivity extends Activity {
    /**
     * This static flag is true, so the landscape branches of onCreate and onResume launch the
     * system camera and skip building the custom camera.
     */
    private static boolean USE_NATIVE_CAMERA_INSTEAD_OF_CUSTOM = true;
    
    public static final String OUTPUT_FILENAME = "output_filename";

    static final String TAG = "CustomCameraActivity";

    private static final int AUDIO_SAMPLE_RATE = 48000;
    
    private Camera camera;
    private CameraPreview cameraPreview;
    private boolean recording = false;
    private MediaRecorder mediaRecorder;
    private FrameLayout preview;
    private String outputFilename;
    private boolean landscape;
    /**
     * Used as a camera index; switchCamera cycles it through all cameras.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Button recordButton;
    private View switchCameraButton;
    private View cameraFlashButton;
    private TextView durationTextView;
    /**
     * Created on the main thread, so the clock runnable updates the duration text on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private long recordingStartTime = 0;
    private MyOrientationEventListener orientationEventListener;

    private static final String CAMERA_ID = "camera_id";

    private static final String NATIVE_CAMERA_STARTED = "native_camera_started";
    /**
     * Saved in the instance state so that recreating the activity, for example after rotation,
     * does not launch the system camera a second time.
     */
    private boolean nativeCameraStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_camera);

        if (savedInstanceState != null) {
            cameraId = savedInstanceState.getInt(CAMERA_ID);
            nativeCameraStarted = savedInstanceState.getBoolean(NATIVE_CAMERA_STARTED);
        }

        // Without camera hardware, the activity shows a toast and finishes without setting a
        // result.
        if (!CameraUtils.checkCameraHardware(this)) {
            Toast.makeText(this, R.string.cannot_connect_to_camera_,
                    Toast.LENGTH_LONG).show();
            finish();

        } else {
            preview = (FrameLayout) findViewById(R.id.camera_preview);
            // The layout without the preview frame is treated as portrait.
            if (preview == null) {
                landscape = false;
                configureActionBar();
                TextView tv = (TextView) findViewById(R.id.textViewRotate);
                FontHelper.setTypeface(this, tv,
                        FontHelper.NORMAL);
            } else {
                landscape = true;
                
                if (USE_NATIVE_CAMERA_INSTEAD_OF_CUSTOM) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // A quality of 1 asks the system recorder for high quality.
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    
                    // request code 5: video taken by the system camera
                    if (!nativeCameraStarted) {
                        nativeCameraStarted = true;
                        startActivityForResult(cameraIntent, 5);
                    }
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    
                    // Only a landscape display rotation, 90 or 270, switches to full screen and
                    // hides the action bar.
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        // full screen
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getActionBar().hide();
                    }
        
                    recordButton = (Button) findViewById(R.id.buttonRecord);
                    recordButton.setOnClickListener(onClickListener);
                    
                    switchCameraButton = findViewById(R.id.buttonSwitchCamera);
                    switchCameraButton.setOnClickListener(onClickListener);
                    // With fewer than two cameras there is nothing to switch to.
                    if (Camera.getNumberOfCameras() < 2) {
                        switchCameraButton.setVisibility(View.GONE);
                    }
        
                    cameraFlashButton = findViewById(R.id.buttonCameraFlash);
                    cameraFlashButton.setOnClickListener(onClickListener);
                    
                    durationTextView = (TextView) findViewById(R.id.textViewDuration);
                    // Shows a duration of zero before any recording starts.
                    durationTextView.setText(getString(R.string.recording_duration, 0, 0, 0));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The camera is opened in onResume so that it is reopened after each onPause released it.
        if (landscape && !USE_NATIVE_CAMERA_INSTEAD_OF_CUSTOM) {
            if (!createCameraAndPreview()) {
                Toast.makeText(this, R.string.cannot_connect_to_camera_,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing mid-recording stops the recording through toggleRecord, which saves the file and
        // finishes on success.
        if (recording) {
            toggleRecord();
        }
        
        // Releases the camera on every pause, so other apps can use it while this activity is in
        // the background.
        releaseCameraAndPreview();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_ID, cameraId);
        outState.putBoolean(NATIVE_CAMERA_STARTED, nativeCameraStarted);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second release is harmless because releaseCameraAndPreview checks for a null camera
        // and listener.
        releaseCameraAndPreview();
    }

    @Override
    public void onBackPressed() {
        // While recording, Back stops and saves the recording instead of leaving immediately.
        if (recording) {
            toggleRecord();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles only buttonBack. Any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBack:
                finish();
                break;
        }

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    // Converts the returned content Uri to an absolute file path before passing it
                    // on.
                    String videoFilename = Utils.getAbsolutePath(this, data.getData());
                    
                    Intent intent = new Intent();
                    intent.putExtra(OUTPUT_FILENAME, videoFilename);
                    setResult(RESULT_OK, intent);
                }

                // Finishes even when the capture was canceled. In that case no result was set, so
                // the caller receives RESULT_CANCELED.
                finish();
                break;
        }
    }

    private void configureActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_title);
        actionBar
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actoin_bar));

        // hide menu button
        actionBar.getCustomView().findViewById(R.id.buttonMenu)
                .setVisibility(View.INVISIBLE);

        // configure back button
        ImageButton back = (ImageButton) actionBar.getCustomView().findViewById(R.id.buttonBack);
        back.setVisibility(View.VISIBLE);
        back.setImageResource(R.drawable.ic_close);

        // align soldevik logo in center
        int soldevikLogoWidth = getResources().getDimensionPixelOffset(
                R.dimen.action_bar_soldevik_logo_width);
        int totalWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionBar
                .getCustomView().findViewById(R.id.imageViewSoldevikLogo).getLayoutParams();
        // Centers the logo by hand. For example, a 1080 px wide screen and a 300 px logo give a
        // left margin of 390.
        params.leftMargin = (totalWidth - soldevikLogoWidth) / 2;
    }

    private void toggleRecord() {
        if (recording) {
            try {
                // stop recording and release camera
                mediaRecorder.stop();
                
                // The result is set only after stop() succeeds, so a failed stop leaves no path
                // for the caller.
                Intent intent = new Intent();
                intent.putExtra(OUTPUT_FILENAME, outputFilename);
                setResult(RESULT_OK, intent);
                
                // Asks the media scanner to index the new file as video/mp4.
                MediaScannerConnection.scanFile(this, new String[] {
                        outputFilename
                }, new String[] {
                    "video/mp4"
                }, null);
                
                finish();
            } catch (RuntimeException e) {
                durationTextView.setText(getString(R.string.recording_duration, 0, 0, 0));
            } finally {
                releaseMediaRecorder();
                recording = false;
                recordButton.setActivated(false);
                switchCameraButton.setEnabled(true);
                camera.startPreview();
            }
        } else {
            try {
                File outputFile = VideoUtils.getExternalOutputVideoFile(this);
                // A null output file only shows a toast; no recorder is created and recording
                // stays false.
                if (outputFile == null) {
                    Toast.makeText(this, R.string.please_disconnect_the_usb_,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Asks CameraUtils for a recording size that fits the current camera
                    // parameters.
                    Size size = CameraUtils.getOptimalRecordSize(camera.getParameters());
                    outputFilename = outputFile.getAbsolutePath();
                    
                    // Step 1: Unlock and set camera to MediaRecorder
                    camera.unlock();
        
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setCamera(camera);
        
                    // Step 2: Set sources
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    
                    // Step 3: Set a CamcorderProfile
                    CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                    profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                    profile.videoCodec = MediaRecorder.VideoEncoder.H264;
                    profile.videoFrameWidth = size.width;
                    profile.videoFrameHeight = size.height;
                    profile.audioSampleRate = AUDIO_SAMPLE_RATE;
                    mediaRecorder.setProfile(profile);
        
                    // Step 3.5: Set frame rate
                    mediaRecorder.setVideoFrameRate(30);
        
                    // Step 4: Set output file
                    mediaRecorder.setOutputFile(outputFilename);
        
                    // Step 4.5: Set output orientation
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // Rotates the output to match the current display rotation and the facing of
                    // the chosen camera.
                    mediaRecorder.setOrientationHint(CameraUtils.getVideoOrientationHint(rotation, cameraId));
                    
                    // Step 5: Prepare configured MediaRecorder
                    mediaRecorder.prepare();
                    
                    // Step 6: Start recording
                    mediaRecorder.start();
                    
                    // start clock
                    recordingStartTime = System.currentTimeMillis();
                    // Starts the duration loop. clockRunnable keeps reposting itself only while
                    // recording is true, and recording is set to true just below.
                    handler.post(clockRunnable);
                    
                    recording = true;
                    recordButton.setActivated(true);
                    switchCameraButton.setEnabled(false);
        
                    // Fixes the screen orientation so a rotation cannot recreate the activity
                    // mid-recording.
                    lockOrientation();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                releaseMediaRecorder();
            } catch (IOException e) {
                e.printStackTrace();
                releaseMediaRecorder();
            }
        }
    }
    
    /**
     * Maps display rotation 90 to landscape and 270 to reverse landscape. Any other rotation keeps
     * the default of landscape. The sensor listener is then disabled so the preview orientation
     * stops following the device.
     */
    private void lockOrientation() {
        int reqOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                reqOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                reqOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        setRequestedOrientation(reqOrientation);
        orientationEventListener.disable();
    }

    private void switchCamera() {
        releaseCameraAndPreview();
        // Cycles the camera index; with two cameras it goes 0 to 1 to 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        createCameraAndPreview();
    }
    
    private boolean createCameraAndPreview() {
        boolean res = false;
        
        // A null camera returns false here, which makes onResume show a toast and finish.
        camera = CameraUtils.getCameraInstance(cameraId);
        if (camera != null) {
            cameraPreview = new CameraPreview(this, camera);
            preview.addView(cameraPreview,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            camera.setDisplayOrientation(CameraUtils.getVideoOrientationHint(rotation, cameraId));
            
            Camera.Parameters parameters = camera.getParameters();
            // Chooses a preview size from the display's pixel dimensions and the sizes the camera
            // supports.
            Size previewSize = CameraUtils.getOptimalPreviewSize(
                    getResources().getDisplayMetrics().heightPixels,
                    getResources().getDisplayMetrics().widthPixels,
                    parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);

            camera.startPreview();

            // The flash button is shown only when the device has a flash and the camera reports a
            // flash mode. INVISIBLE keeps its layout space.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                    && camera.getParameters().getFlashMode() != null) {
                cameraFlashButton.setVisibility(View.VISIBLE);
            } else {
                cameraFlashButton.setVisibility(View.INVISIBLE);
            }
            
            // A new listener is created each time the camera opens, and releaseCameraAndPreview
            // disables it again.
            orientationEventListener = new MyOrientationEventListener(this);
            orientationEventListener.enable();
            res = true;
        }
        return res;
    }
    
    private void releaseCameraAndPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
                // Detaching the preview display can throw IOException. The finally block still
                // removes the preview views in that case.
                camera.setPreviewDisplay(null);
                camera.release();
                camera = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (preview != null) {
                preview.removeAllViews();
            }
        }
        
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }
    
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            // Takes the camera back from MediaRecorder, so the preview can restart or the camera
            // can be released.
            camera.lock(); // lock camera for later use
        }
    }
    
    /**
     * Formats the time since recording started and reschedules itself every 50 ms while recording.
     * For example, 75430 ms gives minPart 1, secPart 15 and msPart 43, where msPart counts
     * hundredths of a second.
     */
    private Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                long ms = System.currentTimeMillis() - recordingStartTime;
                
                long msPart = (ms % 1000) / 10;
                long sec = ms / 1000;
                
                long secPart = sec % 60;
                long minPart = sec / 60;
                
                durationTextView.setText(
                        getString(R.string.recording_duration, minPart, secPart, msPart));
                handler.postDelayed(clockRunnable, 50);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonSwitchCamera:
                    switchCamera();
                    break;

                case R.id.buttonCameraFlash:
                    CameraUtils.toggleFlashLight(camera);
                    break;

                case R.id.buttonRecord:
                    toggleRecord();
                    break;
            }
        }
    };

    /**
     * Buckets sensor degrees into Surface rotation constants. 45 to 135 degrees becomes
     * ROTATION_270, and 225 to 315 becomes ROTATION_90. onRotation is called only when the bucket
     * changes. An unknown reading resets the bucket to -1, so the next valid reading always
     * triggers onRotation.
     */
    private class MyOrientationEventListener extends OrientationEventListener {
        private int sensorRotation = -1;

        public MyOrientationEventListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                sensorRotation = -1;
            } else if (orientation >= 45 && orientation < 135) {
                if (sensorRotation != Surface.ROTATION_270) {
                    sensorRotation = Surface.ROTATION_270;
                    onRotation(sensorRotation);
                }
            } else if (orientation >= 135 && orientation < 225) {
                if (sensorRotation != Surface.ROTATION_180) {
                    sensorRotation = Surface.ROTATION_180;
                    onRotation(sensorRotation);
                }
            } else if (orientation >= 225 && orientation < 315) {
                if (sensorRotation != Surface.ROTATION_90) {
                    sensorRotation = Surface.ROTATION_90;
                    onRotation(sensorRotation);
                }
            } else if (orientation >= 315 || orientation < 45) {
                if (sensorRotation != Surface.ROTATION_0) {
                    sensorRotation = Surface.ROTATION_0;
                    onRotation(sensorRotation);
                }
            }
        }
    }
    
    private void onRotation(int rotation) {
        int activityRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (camera != null) {
            // The rotation constants run 0 to 3, so equal parity means the same landscape or
            // portrait family. For example, a display at ROTATION_90 (1) and a sensor at
            // ROTATION_270 (3) are both odd, so the preview is re-rotated.
            if (activityRotation % 2 == rotation % 2) { // landscape <-> portrait isn't supported
                camera.setDisplayOrientation(CameraUtils.getVideoOrientationHint(rotation, cameraId));
            }
        }
    }
}
