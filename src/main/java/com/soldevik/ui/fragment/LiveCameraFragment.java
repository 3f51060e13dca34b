/*
 * Shows a camera preview and runs a live broadcast from it, tracking progress in a single
 * BroadcastingState value. A start request (tap or automatic) first gets a stream from
 * LiveStreamSession, either by requesting a new one or by pinging the one it already holds; the
 * session callback then asks the CameraHandler to record to that stream's URL. The camera reports
 * back through MainHandler's listener, which moves the state on, drives the UI and triggers a
 * reconnect when recording fails mid-broadcast. A self-rescheduling ping runnable checks the
 * stream every PING_LIVE_STREAM_DELAY ms and stops or abandons the broadcast after enough failed
 * pings. onCreate must run before onViewCreated, because the preview surface needs the camera
 * handler built there.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevik.R;
import com.soldevik.model.LiveStream;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.broadcasting.LiveStreamSession;
import com.soldevik.ui.camera.ActionSoundPlayer;
import com.soldevik.ui.camera.CameraHandler;
import com.soldevik.ui.camera.MainHandler;
import com.soldevik.ui.view.ScaleInterceptorLayout;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;
import com.soldevik.video.FFmpeg;

import hugo.weaving.DebugLog;

/**
 * Implements MainActivity.OnBackListener so the activity can offer back presses here first;
 * onBackPressed returns true when it consumes one.
 */
public class LiveCameraFragment extends Fragment implements MainActivity.OnBackListener {
    public static final int DESIRED_HEIGHT = 720;
    public static final int DESIRED_WIDTH = 1280;
    /**
     * 400 * 1000 = 400,000.
     */
    public static final int DESIRED_BITRATE = 400 * 1000;
    public static final int FRAME_RATE = 30;
    public static final int SAMPLE_AUDIO_RATE = 44100;
    /**
     * Milliseconds between stream pings; pingLiveStreamRunnable reschedules itself with this
     * delay.
     */
    public static final int PING_LIVE_STREAM_DELAY = 5000;

    private static final String TAG = LiveCameraFragment.class.getSimpleName();
    /**
     * Shared key for the fragment arguments, the saved instance state and the result Intent extra.
     */
    public static final String LIVE_STREAM_SESSION = "liveStreamSession";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BITRATE = "bitrate";
    private static final String CODEC = "codec";

    /**
     * Receives camera events through its listener and also runs every periodic runnable here
     * (pings, timer, layout polling, reconnect text); onDestroyView drops everything pending on
     * it.
     */
    private MainHandler mainHandler = new MainHandler();
    private CameraHandler cameraHandler;
    /**
     * Stays 0 until the first preview start, so before then switchUI2InitialState keeps the
     * switch-camera button invisible.
     */
    private int numberOfCameras = 0;
    /**
     * True only on a fresh creation, so the first broadcast starts as soon as the preview is up;
     * onPreviewStarted clears it so later preview restarts do not start broadcasting again.
     */
    private boolean autoStartBroadcasting = false;
    /**
     * Time of the last consumed back tap. With the initial 0, the first tap while broadcasting
     * always passes the 1500 ms check and is consumed.
     */
    private long backTapTimestamp = 0;
    private BroadcastingState broadcastingState = BroadcastingState.IDLE;

    private View recordContainerView;
    private View buttonsContainer;
    private View bullViewContainer;
    private TextView reconnectingTextView;
    private TextView recordTextView;
    private ImageView recordButton;
    private ImageView switchCameraButton;
    private View rotateView;

    private LapsedTimeUpdater lapsedTimeUpdater;
    private LayoutUpdater layoutUpdater;
    private ReconnectingTextUpdater reconnectingTextUpdater;

    private LiveStreamSession liveStreamSession;
    private ActionSoundPlayer actionSoundPlayer;

    /**
     * Packs the session and the video settings into the arguments, which onCreate and
     * onViewCreated read back, so they survive fragment recreation.
     */
    public static LiveCameraFragment newInstance(LiveStreamSession liveStreamSession,
                                                 int videoWidth, int videoHeight, int desiredBitrate, String desiredCodec) {
        LiveCameraFragment fragment = new LiveCameraFragment();
        Bundle args = new Bundle();
        args.putParcelable(LIVE_STREAM_SESSION, liveStreamSession);
        args.putInt(WIDTH, videoWidth);
        args.putInt(HEIGHT, videoHeight);
        args.putInt(BITRATE, desiredBitrate);
        args.putString(CODEC, desiredCodec);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int videoWidth = getArguments().getInt(WIDTH);
        int videoHeight = getArguments().getInt(HEIGHT);
        int desiredBitrate = getArguments().getInt(BITRATE);
        String desiredCodec = getArguments().getString(CODEC);

        // Camera work gets its own HandlerThread at urgent-display priority. The hash code keeps
        // thread names apart across instances. The handler is built on that thread's looper and
        // given mainHandler to report events back.
        HandlerThread handlerThread = new HandlerThread("Camera thread " + hashCode(),
                Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();
        cameraHandler = new CameraHandler(getActivity(), handlerThread.getLooper(),
                mainHandler, videoWidth, videoHeight, desiredBitrate, desiredCodec);

        // After recreation the session comes from saved state and broadcasting is not restarted
        // automatically; only a fresh start sets autoStartBroadcasting.
        if (savedInstanceState != null) {
            liveStreamSession = savedInstanceState.getParcelable(LIVE_STREAM_SESSION);
        } else {
            liveStreamSession = getArguments().getParcelable(LIVE_STREAM_SESSION);
            autoStartBroadcasting = true; // start immediately
        }
        // The finishing activity hands the session back to its caller as the result, which the
        // system takes at finish(), so it is set before any finish (the session as it is then).
        Intent data = new Intent();
        data.putExtra(LIVE_STREAM_SESSION, liveStreamSession);
        getActivity().setResult(Activity.RESULT_OK, data);

        // Any exception from this call is only printed, so the fragment carries on.
        try {
            FFmpeg.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_live_camera, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int videoWidth = getArguments().getInt(WIDTH);
        int videoHeight = getArguments().getInt(HEIGHT);
        //views and listeners
        ScaleInterceptorLayout cameraPreview = (ScaleInterceptorLayout) view.findViewById(R.id.camera_preview);

        // The SurfaceView is added filling the preview layout, then shrinks itself to the video
        // aspect ratio in onMeasure. Registering it as its own holder callback lets surface
        // creation, change and destruction start and stop the camera preview.
        final SurfaceCallback surfaceCallback = new SurfaceCallback(getActivity(),
                cameraHandler, videoWidth, videoHeight);
        cameraPreview.addView(surfaceCallback, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceCallback.getHolder().addCallback(surfaceCallback);
        surfaceCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraHandler.postAutoFocus();
            }
        });
        // Scale factors within 0.01 of 1 are ignored and reported as not handled: 1.005 returns
        // false, while 1.02 posts a zoom and returns true.
        cameraPreview.setOnScaleListener(new ScaleInterceptorLayout.OnScaleListener() {
            @Override
            public boolean onScale(float scaleFactor) {
                if (Math.abs(scaleFactor - 1f) < 0.01f)
                    return false;
                cameraHandler.postZoom(scaleFactor);
                return true;
            }
        });

        recordButton = (ImageView) view.findViewById(R.id.buttonRecord);
        // The activated state means recording is running (set in onRecordStarted). The button is
        // disabled after each tap and only re-enabled by onRecordStarted or switchUI2InitialState,
        // which stops repeated taps while a request is in flight.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    stopBroadcasting();
                } else {
                    startBroadcasting();
                }
                v.setEnabled(false);
            }
        });

        // The FPS label is hidden, and onFPS below leaves it untouched.
        TextView FPSTextView = (TextView) view.findViewById(R.id.textViewFPS);
        FPSTextView.setVisibility(View.GONE);

        switchCameraButton = (ImageView) view.findViewById(R.id.buttonSwitchCamera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraHandler.postSwitchCamera();
            }
        });

        final ImageView cameraFlashButton = (ImageView) view.findViewById(R.id.buttonCameraFlash);
        // Flash and mute flip their own activated state locally as soon as the request is posted;
        // onPreviewStarted resets the flash button to off.
        cameraFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraHandler.postToggleCameraFlash();
                v.setActivated(!v.isActivated());
            }
        });

        ImageView muteButton = (ImageView) view.findViewById(R.id.buttonMute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraHandler.postMute();
                v.setActivated(!v.isActivated());
            }
        });

        ImageView closeButton = (ImageView) view.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns the result that onCreate already set.
                getActivity().finish();
            }
        });

        recordTextView = (TextView) view.findViewById(R.id.textViewRecord);
        FontHelper.setTypeface(getActivity(), recordTextView, Typeface.NORMAL);

        mainHandler.setOnMessageListener(new MainHandler.OnMessageListener() {
            @Override
            public void onCreated() {
                // The sound player exists only between the camera's created and destroyed events;
                // the record start, stop and failure paths use it.
                actionSoundPlayer = new ActionSoundPlayer();
            }

            @Override
            public void onDestroyed() {
                actionSoundPlayer.release();
            }

            @Override
            public void onSizeChanged(int width, int height) {
                // New video dimensions from the camera make the preview remeasure to the new
                // aspect ratio.
                surfaceCallback.setWidthAndHeight(width, height);
            }

            @Override
            public void onPreviewStarted(int numberOfCameras) {
                // Each preview start refreshes the camera count, switch button, flash state and
                // system UI flags. The record button is disabled during the automatic start until
                // the camera answers.
                LiveCameraFragment.this.numberOfCameras = numberOfCameras;
                switchCameraButton.setVisibility(numberOfCameras > 1 ? View.VISIBLE : View.INVISIBLE);
                cameraFlashButton.setActivated(false);
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

                if (autoStartBroadcasting) {
                    autoStartBroadcasting = false;
                    startBroadcasting();
                    recordButton.setEnabled(false);
                }
            }

            @Override
            public void onStartPreviewFailed() {
                // The activity may already be gone when this arrives; only an attached fragment
                // shows the toast and closes the screen.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.cannot_connect_to_camera_,
                            Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }

            @Override
            @DebugLog
            public void onRecordStarted() {
                // The stop button becomes active and camera switching is hidden while recording.
                // The timer and start sound begin only on a first start; after a reconnect
                // (PENDING_RECONNECT_STARTING_RECORD) the timer was never stopped and simply keeps
                // counting.
                recordButton.setEnabled(true);
                recordButton.setActivated(true);
                switchCameraButton.setVisibility(View.INVISIBLE);
                setKeepScreenOn(true);

                if (broadcastingState == BroadcastingState.PENDING_BROADCAST_STARTING_RECORD) {
                    startTimeUpdater();
                    actionSoundPlayer.playStart();
                }
                setWaitSpinnerVisible(false, false);
                broadcastingState = BroadcastingState.BROADCASTING;
            }

            @Override
            @DebugLog
            public void onRecordStopped() {
                // Returns to idle, stops the ping loop both locally and in the session, and closes
                // the session.
                switchUI2InitialState();
                broadcastingState = BroadcastingState.IDLE;
                mainHandler.removeCallbacks(pingLiveStreamRunnable);
                liveStreamSession.cancelPingLiveSession();
                liveStreamSession.closeSession();
                actionSoundPlayer.playStop();
            }

            @Override
            @DebugLog
            public void onRecordFailed() {
                // A failure while broadcasting turns into a reconnect: the state becomes
                // PENDING_RECONNECT_OBTAINING_STREAM, and startBroadcasting then shows the spinner
                // with reconnecting text. A failure while a record start is pending gives up and
                // resets to idle. In any other state the failure is ignored.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (broadcastingState == BroadcastingState.BROADCASTING) {
                        broadcastingState = BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM;
                        startBroadcasting();
                    } else if (broadcastingState == BroadcastingState.PENDING_BROADCAST_STARTING_RECORD ||
                            broadcastingState == BroadcastingState.PENDING_RECONNECT_STARTING_RECORD) {
                        Toast.makeText(activity, R.string.broadcast_error, Toast.LENGTH_SHORT).show();
                        broadcastingState = BroadcastingState.IDLE;
                        switchUI2InitialState();
                        mainHandler.removeCallbacks(pingLiveStreamRunnable);
                        liveStreamSession.cancelPingLiveSession();
                        liveStreamSession.closeSession();
                        actionSoundPlayer.playStop();
                    }
                }
            }

            @Override
            public void onFPS(int fps) {
            }

            @Override
            public void onDeviceRotated(int rotateDegrees) {
                // Debounces rotation: each new event cancels the pending updater and schedules a
                // fresh one 300 ms later, so a burst of rotations gives one layout pass.
                mainHandler.removeCallbacks(layoutUpdater);
                layoutUpdater = new LayoutUpdater(rotateDegrees);
                mainHandler.postDelayed(layoutUpdater, 300);
            }

            @Override
            public void onDeviceOrientationChanged(int deviceOrientation) {
                // 1 stands for portrait
                setRotateAnimationVisible(deviceOrientation == 1);
            }
        });

        // The same flags are reapplied in onPreviewStarted.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        recordContainerView = view.findViewById(R.id.recordContainer);
        buttonsContainer = view.findViewById(R.id.buttonsContainer);
        bullViewContainer = view.findViewById(R.id.bullViewContainer);
        // The empty listener makes the spinner overlay clickable, so taps on it do not reach the
        // preview and buttons underneath.
        bullViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        reconnectingTextView = (TextView) bullViewContainer.findViewById(R.id.textViewReconnecting);
        FontHelper.setTypeface(getActivity(), reconnectingTextView, Typeface.NORMAL);
        rotateView = view.findViewById(R.id.imageViewRotate);

        // Lays out the record controls for the current orientation; later changes come through
        // onConfigurationChanged and LayoutUpdater.
        Configuration config = getResources().getConfiguration();
        updateLayoutAccordingToOrientation(config.orientation);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the session already holds a stream, pinging resumes, since onStop cancelled it;
        // run() sends one ping and schedules the next.
        if (liveStreamSession.getLiveStream() != null) {
            pingLiveStreamRunnable.run();
        }
    }

    /**
     * Requests a new stream. On creation, a pending first start or a pending reconnect moves on to
     * starting the record, and the ping loop starts whatever the state. A creation error returns
     * to idle only if the fragment was still waiting for the stream. The other callbacks are
     * ignored here.
     */
    private void obtainLiveStream() {
        liveStreamSession.requestSession(getActivity(), null, new LiveStreamSession.LiveStreamCallback() {
            @Override
            public void onLiveStreamCreated(LiveStream liveStream) {
                if (broadcastingState == BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM) {
                    broadcastingState = BroadcastingState.PENDING_BROADCAST_STARTING_RECORD;
                    startRecordingInternal(liveStream);
                } else if (broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
                    broadcastingState = BroadcastingState.PENDING_RECONNECT_STARTING_RECORD;
                    startRecordingInternal(liveStream);
                }
                pingLiveStreamRunnable.run();
            }

            @Override
            public void onLiveStreamAlive(LiveStream liveStream) {
            }

            @Override
            public void onLiveStreamCreatingError(String errorMessage) {
                Utils.showCommonErrorToast(getActivity().getApplicationContext(), errorMessage);
                if (broadcastingState == BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM ||
                        broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
                    broadcastingState = BroadcastingState.IDLE;
                    switchUI2InitialState();
                }
            }

            @Override
            public void onLiveStreamPingError(String errorMessage) {
            }

            @Override
            public void onLiveStreamExpired(String errorMessage) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Periodically estimate whether the stream is still available
     */
    private final Runnable pingLiveStreamRunnable = new Runnable() {
        private int failedPingsCount = 0;

        @Override
        public void run() {
            liveStreamSession.pingSession(new LiveStreamSession.LiveStreamCallback() {
                @Override
                public void onLiveStreamCreated(LiveStream liveStream) {
                }

                @Override
                public void onLiveStreamAlive(LiveStream liveStream) {
                    // An alive reply also serves startBroadcasting when it reuses an existing
                    // stream: a pending first start or reconnect moves on to recording that
                    // stream.
                    failedPingsCount = 0;
                    if (broadcastingState == BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM) {
                        broadcastingState = BroadcastingState.PENDING_BROADCAST_STARTING_RECORD;
                        startRecordingInternal(liveStream);
                    } else if (broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
                        broadcastingState = BroadcastingState.PENDING_RECONNECT_STARTING_RECORD;
                        startRecordingInternal(liveStream);
                    }
                }

                @Override
                public void onLiveStreamCreatingError(String errorMessage) {
                }

                @Override
                public void onLiveStreamPingError(String errorMessage) {
                    // Failure thresholds depend on the state. During a first start, one failure
                    // aborts at once. While broadcasting, 6 failures with no alive reply in
                    // between (about 30 s at 5 s per ping) stop recording with the true flag.
                    // While reconnecting, 12 failures (about 60 s) give up. In other states the
                    // count only grows.
                    failedPingsCount++;
                    if (broadcastingState == BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM) {
                        broadcastingState = BroadcastingState.IDLE;
                        switchUI2InitialState();
                        failedPingsCount = 0;
                        // Drops the next ping, which run() has already scheduled.
                        mainHandler.removeCallbacks(pingLiveStreamRunnable);
                        Utils.showCommonErrorToast(getActivity().getApplicationContext(), errorMessage);
                    } else if (failedPingsCount >= 6 && broadcastingState == BroadcastingState.BROADCASTING) {
                        cameraHandler.postStopRecording(true);
                        failedPingsCount = 0;
                    } else if (failedPingsCount >= 12 && broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
                        broadcastingState = BroadcastingState.IDLE;
                        switchUI2InitialState();
                        failedPingsCount = 0;
                        mainHandler.removeCallbacks(pingLiveStreamRunnable);
                        Utils.showCommonErrorToast(getActivity().getApplicationContext(), errorMessage);
                        actionSoundPlayer.playStop();
                    }
                }

                @Override
                public void onLiveStreamExpired(String errorMessage) {
                    // An expired stream ends a running broadcast and stops the ping loop. If a
                    // start or reconnect was waiting on it, a new stream is requested, and the
                    // ping loop starts again once that stream is created.
                    if (broadcastingState == BroadcastingState.BROADCASTING) {
                        stopBroadcasting();
                        Toast.makeText(getActivity(), R.string.broadcast_error, Toast.LENGTH_SHORT).show();
                    }
                    mainHandler.removeCallbacks(pingLiveStreamRunnable);
                    if (broadcastingState == BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM ||
                            broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
                        obtainLiveStream();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            // Rescheduling happens right after the request, not in the reply, so pings keep a
            // fixed 5 s rhythm.
            mainHandler.postDelayed(this, PING_LIVE_STREAM_DELAY);
        }
    };

    /**
     * Resets only the controls, timer text, screen-on flag and spinner; each caller sets
     * broadcastingState itself.
     */
    private void switchUI2InitialState() {
        recordButton.setEnabled(true);
        recordButton.setActivated(false);
        switchCameraButton.setVisibility(numberOfCameras > 1 ? View.VISIBLE : View.INVISIBLE);
        setKeepScreenOn(false);
        stopTimeUpdater(true);
        setWaitSpinnerVisible(false, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen always ends any broadcast and cancels pings and pending stream
        // requests; onStart later resumes only the pinging.
        stopBroadcasting();
        switchUI2InitialState();

        liveStreamSession.cancelPingLiveSession();
        mainHandler.removeCallbacks(pingLiveStreamRunnable);
        liveStreamSession.cancelLiveSessionRequest();
        broadcastingState = BroadcastingState.IDLE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is kept so onCreate can restore it after recreation.
        outState.putParcelable(LIVE_STREAM_SESSION, liveStreamSession);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the container turns updateLayoutAccordingToOrientation into a no-op for
        // configuration changes after the view is gone. Clearing all of mainHandler also discards
        // camera events not yet delivered.
        recordContainerView = null;
        stopTimeUpdater(false);
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is closed only when the fragment is really going away, not on a recreation
        // where onSaveInstanceState kept it. The camera thread is told to terminate every time.
        if (isRemoving() || getActivity().isFinishing()) {
            liveStreamSession.closeSession();
        }
        cameraHandler.postTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutAccordingToOrientation(newConfig.orientation);
    }

    /**
     * In landscape, the record controls sit on the right edge when the display is rotated 90 and
     * on the left otherwise, and the buttons are padded on the right by the navigation bar height.
     * In portrait they sit bottom-centre with no padding. In any other orientation the existing
     * gravity is reapplied unchanged.
     */
    private void updateLayoutAccordingToOrientation(int orientation) {
        if (recordContainerView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordContainerView.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                } else {
                    layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
                buttonsContainer.setPadding(0, 0, getNavBarHeight(), 0);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                buttonsContainer.setPadding(0, 0, 0, 0);
            }
            recordContainerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    private int getNavBarHeight() {
        Resources resources = getActivity().getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * From IDLE this begins a first attempt: the timer text goes to formatTimeString(0) and the
     * spinner shows without reconnect text. From PENDING_RECONNECT_OBTAINING_STREAM only the
     * reconnect spinner shows, and any other state is left as it is. Pending pings are then
     * cancelled, and the stream is either requested fresh or checked by an immediate ping; the
     * reply decides whether recording starts.
     */
    private void startBroadcasting() {
        if (broadcastingState == BroadcastingState.IDLE) {
            broadcastingState = BroadcastingState.PENDING_BROADCAST_OBTAINING_STREAM;
            recordTextView.setText(formatTimeString(0));
            setWaitSpinnerVisible(true, false);
        } else if (broadcastingState == BroadcastingState.PENDING_RECONNECT_OBTAINING_STREAM) {
            setWaitSpinnerVisible(true, true);
        }

        liveStreamSession.cancelPingLiveSession();
        mainHandler.removeCallbacks(pingLiveStreamRunnable);
        if (liveStreamSession.getLiveStream() == null) {
            obtainLiveStream();
        } else {
            pingLiveStreamRunnable.run();
        }

        setKeepScreenOn(true);
    }

    private void startRecordingInternal(LiveStream liveStream) {
        // The target is the RTMP URL with "/" and the stream key appended when the key is
        // non-empty: base U and key K give U/K.
        String broadcastingUrl = liveStream.data.rtmpUrl;
        if (!TextUtils.isEmpty(liveStream.data.streamKey)) {
            broadcastingUrl += "/" + liveStream.data.streamKey;
        }
        cameraHandler.postStartRecording(broadcastingUrl);
    }

    /**
     * Freezes the timer text without restoring the label and leaves broadcastingState alone; the
     * camera's stop event or the caller resets it.
     */
    private void stopBroadcasting() {
        cameraHandler.postStopRecording(false);
        stopTimeUpdater(false);
    }

    private void startTimeUpdater() {
        // A new updater records the current time, so each start counts from zero.
        lapsedTimeUpdater = new LapsedTimeUpdater();
        mainHandler.post(lapsedTimeUpdater);
    }

    /**
     * With restoreOriginalText false the last elapsed time stays on screen.
     */
    private void stopTimeUpdater(boolean restoreOriginalText) {
        mainHandler.removeCallbacks(lapsedTimeUpdater);
        if (restoreOriginalText) {
            recordTextView.setText(R.string.broadcast_begin_broadcast);
        }
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (keepScreenOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * The reconnect text shows only during a reconnect. Its updater is created once and reused, so
     * the dot animation continues from where it stopped. Afterwards the rotate hint is refreshed
     * unless it is GONE, so it hides while the spinner covers the screen.
     */
    private void setWaitSpinnerVisible(boolean visible, boolean isReconnecting) {
        if (visible) {
            bullViewContainer.setVisibility(View.VISIBLE);
            reconnectingTextView.setVisibility(isReconnecting ? View.VISIBLE : View.INVISIBLE);
            if (reconnectingTextUpdater == null) {
                reconnectingTextUpdater = new ReconnectingTextUpdater();
            }
            mainHandler.post(reconnectingTextUpdater);
        } else {
            mainHandler.removeCallbacks(reconnectingTextUpdater);
            bullViewContainer.setVisibility(View.GONE);
        }
        setRotateAnimationVisible(rotateView.getVisibility() != View.GONE);
    }

    /**
     * While the spinner is up, the hint is set INVISIBLE rather than GONE, so a later
     * setWaitSpinnerVisible(false) still treats it as requested and brings it back animated.
     */
    private void setRotateAnimationVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (visible) {
                if (bullViewContainer.getVisibility() == View.VISIBLE) {
                    rotateView.setVisibility(View.INVISIBLE);
                    rotateView.setAnimation(null);
                } else {
                    rotateView.setVisibility(View.VISIBLE);
                    rotateView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
                }
            } else {
                rotateView.setVisibility(View.GONE);
                rotateView.setAnimation(null);
            }
        }
    }

    /**
     * Splits milliseconds into centiseconds, seconds, minutes and hours. Example: 3,723,450 gives
     * cs 372345 % 100 = 45, sec 3723 % 60 = 3, min 62 % 60 = 2 and hours 1, so the with-hours
     * format is used.
     */
    private String formatTimeString(int totalInMillis) {
        int cs = (totalInMillis / 10) % 100;
        int sec = (totalInMillis / 1000) % 60;
        int min = ((totalInMillis / 1000) / 60) % 60;
        int hours = (totalInMillis / 1000) / 60 / 60;

        return hours > 0 ?
                getString(R.string.broadcast_time_with_hours, hours, min, sec, cs) :
                getString(R.string.broadcast_time, min, sec, cs);
    }

    /**
     * While broadcasting, the first tap only shows a warning and is consumed; a second tap within
     * 1.5 s returns false so the activity handles it. In a pending state the start or reconnect is
     * cancelled and the tap consumed. In IDLE nothing is consumed.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (broadcastingState == BroadcastingState.BROADCASTING) {
            long now = System.currentTimeMillis();
            if (now - backTapTimestamp >= 1500) { //a second tap within 1.5 s is not consumed
                backTapTimestamp = now;
                Toast.makeText(getActivity(), R.string.broadcast_back_tap_message, Toast.LENGTH_SHORT).show();
                handled = true;
            }
        } else if (broadcastingState != BroadcastingState.IDLE) {
            stopBroadcasting();
            switchUI2InitialState();
            broadcastingState = BroadcastingState.IDLE;
            mainHandler.removeCallbacks(pingLiveStreamRunnable);
            liveStreamSession.cancelPingLiveSession();
            liveStreamSession.cancelLiveSessionRequest();
            handled = true;
        }
        return handled;
    }

    /**
     * Callback to handle camera preview surface events.
     */
    private static class SurfaceCallback extends SurfaceView
            implements SurfaceHolder.Callback {
        /**
         * The view is its own surface callback and measures itself to the video aspect ratio;
         * desiredWidth and desiredHeight hold the landscape frame size and are swapped in
         * portrait.
         */
        private CameraHandler cameraHandler;
        private int desiredWidth;
        private int desiredHeight;

        public SurfaceCallback(Context context, CameraHandler cameraHandler,
                               int desiredWidth, int desiredHeight) {
            super(context);
            this.cameraHandler = cameraHandler;
            this.desiredWidth = desiredWidth;
            this.desiredHeight = desiredHeight;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Both creation and every size change post a preview start, so the preview restarts on
            // each surface change.
            cameraHandler.postStartPreview(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            cameraHandler.postStartPreview(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraHandler.postStopPreview();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: landscape 1280x720 in 1920x1200 gives a height of 1920*720/1280 = 1080,
            // which is under 1200, so 1920x1080. Portrait swaps to 720x1280; in 1080x1920 the
            // height 1920 is not smaller, the width 1920*720/1280 = 1080 is not smaller either, so
            // 1080x1920.
            Configuration config = getResources().getConfiguration();
            int desiredWidth = this.desiredWidth;
            int desiredHeight = this.desiredHeight;
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { //switch w and h
                desiredWidth = this.desiredHeight;
                desiredHeight = this.desiredWidth;
            }
            int perfectFitWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int perfectFitHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            // fit the video aspect ratio inside the available space
            int finalHeight = perfectFitWidth * desiredHeight / desiredWidth;
            if (finalHeight < perfectFitHeight) {
                perfectFitHeight = finalHeight;
            } else {
                int finalWidth = perfectFitHeight * desiredWidth / desiredHeight;
                if (finalWidth < perfectFitWidth) {
                    perfectFitWidth = finalWidth;
                }
            }
            setMeasuredDimension(perfectFitWidth, perfectFitHeight);
        }

        /**
         * A layout is requested only when the size actually changes.
         */
        public void setWidthAndHeight(int width, int height) {
            if (width != this.desiredWidth || height != this.desiredHeight) {
                this.desiredWidth = width;
                this.desiredHeight = height;
                requestLayout();
            }
        }
    }

    /**
     * Updates UI by complete rotating
     */
    private class LayoutUpdater implements Runnable {
        private int rotateDegrees;

        public LayoutUpdater(int rotateDegrees) {
            this.rotateDegrees = rotateDegrees;
        }

        /**
         * Polls every 33 ms until the display rotation agrees with the sensor degrees (ROTATION_90
         * with 0 or 90, ROTATION_270 with 180 or 270), then lays out once. Other combinations keep
         * rescheduling until onDeviceRotated replaces the updater, the view is destroyed or the
         * activity detaches.
         */
        public void run() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                boolean rotatedTo90 = (rotation == Surface.ROTATION_90 && (rotateDegrees == 0 || rotateDegrees == 90));
                boolean rotatedTo270 = (rotation == Surface.ROTATION_270) && (rotateDegrees == 180 || rotateDegrees == 270);
                if (rotatedTo90 | rotatedTo270) {
                    Configuration config = getResources().getConfiguration();
                    updateLayoutAccordingToOrientation(config.orientation);
                } else {
                    mainHandler.postDelayed(this, 33);
                }
            }
        }
    }

    /**
     * Updates lapsed time
     */
    private class LapsedTimeUpdater implements Runnable {
        private long startTime;

        public LapsedTimeUpdater() {
            startTime = System.currentTimeMillis();
        }

        /**
         * Redraws the elapsed time every 30 ms, often enough for the centisecond field to change
         * visibly.
         */
        public void run() {
            long lapsed = System.currentTimeMillis() - startTime;
            String timeStr = formatTimeString((int) lapsed);
            recordTextView.setText(timeStr);
            mainHandler.postDelayed(this, 30);
        }
    }

    /**
     * Animate text in spinner
     */
    private class ReconnectingTextUpdater implements Runnable {
        private final String[] labels;
        private int index = 0;

        public ReconnectingTextUpdater() {
            String str = getString(R.string.broadcast_reconnecting);
            // Three frames, each with one more leading space and one more dot; run() cycles
            // through indexes 0, 1 and 2 every 600 ms.
            labels = new String[]{" " + str + ".", "  " + str + "..", "   " + str + "..."};
        }

        @Override
        public void run() {
            reconnectingTextView.setText(labels[index]);
            index = (index + 1) % labels.length;
            mainHandler.postDelayed(this, 600);
        }
    }

    /**
     * A first start goes IDLE, PENDING_BROADCAST_OBTAINING_STREAM,
     * PENDING_BROADCAST_STARTING_RECORD, BROADCASTING. A reconnect goes from BROADCASTING through
     * PENDING_RECONNECT_OBTAINING_STREAM and PENDING_RECONNECT_STARTING_RECORD back to
     * BROADCASTING. Stops, failures and onStop return to IDLE.
     */
    private enum BroadcastingState {
        IDLE,
        PENDING_BROADCAST_OBTAINING_STREAM,
        PENDING_BROADCAST_STARTING_RECORD,
        PENDING_RECONNECT_OBTAINING_STREAM,
        PENDING_RECONNECT_STARTING_RECORD,
        BROADCASTING
    }
}
