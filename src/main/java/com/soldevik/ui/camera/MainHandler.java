/*
 * Carries events from the camera side to a listener on this handler's looper: each notify method
 * packs an event code and up to two int arguments into a message, and handleMessage forwards it to
 * the matching listener method. Messages handled while no listener is set are dropped, not kept
 * for later. A device rotation also schedules a delayed orientation-state event that each newer
 * rotation replaces.
 */
package com.soldevik.ui.camera;

import android.os.Handler;
import android.os.Message;

public class MainHandler extends Handler {

    private static final int ON_CREATED = 0;
    private static final int ON_DESTROYED = 1;
    private static final int ON_SIZE_CHANGED = 2;
    private static final int ON_PREVIEW_STARTED = 3;
    private static final int ON_START_PREVIEW_FAILED = 4;
    private static final int ON_RECORD_STARTED = 5;
    private static final int ON_RECORD_STOPPED = 6;
    private static final int ON_RECORD_FAILED = 7;
    private static final int ON_DEVICE_ROTATED = 8;
    private static final int ON_DEVICE_ORIENTATION_CHANGED = 9;
    private static final int ON_FPS = 10;

    /**
     * Set from the UI; while null, events are discarded when handled.
     */
    private OnMessageListener onMessageListener;

    @Override
    public void handleMessage(Message msg) {
        if (onMessageListener != null) {
            switch (msg.what) {
                case ON_CREATED:
                    onMessageListener.onCreated();
                    break;

                case ON_DESTROYED:
                    onMessageListener.onDestroyed();
                    break;

                case ON_SIZE_CHANGED:
                    onMessageListener.onSizeChanged(msg.arg1, msg.arg2);
                    break;

                case ON_PREVIEW_STARTED:
                    onMessageListener.onPreviewStarted(msg.arg1);
                    break;

                case ON_START_PREVIEW_FAILED:
                    onMessageListener.onStartPreviewFailed();
                    break;

                case ON_RECORD_STARTED:
                    onMessageListener.onRecordStarted();
                    break;

                case ON_RECORD_STOPPED:
                    onMessageListener.onRecordStopped();
                    break;

                case ON_RECORD_FAILED:
                    onMessageListener.onRecordFailed();
                    break;

                case ON_DEVICE_ROTATED:
                    onMessageListener.onDeviceRotated(msg.arg1);
                    break;

                case ON_DEVICE_ORIENTATION_CHANGED:
                    onMessageListener.onDeviceOrientationChanged(msg.arg1);
                    break;

                case ON_FPS:
                    onMessageListener.onFPS(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }

    public void notifyCreated() {
        sendMessage(obtainMessage(ON_CREATED));
    }

    public void notifyDestroyed() {
        sendMessage(obtainMessage(ON_DESTROYED));
    }

    public void notifySizeChanged(int width, int height) {
        sendMessage(obtainMessage(ON_SIZE_CHANGED, width, height));
    }

    public void notifyPreviewStarted(int cameraCount) {
        // The camera count travels in arg1.
        sendMessage(obtainMessage(ON_PREVIEW_STARTED, cameraCount, 0));
    }

    public void notifyRecordStarted() {
        sendMessage(obtainMessage(ON_RECORD_STARTED));
    }

    public void notifyRecordStopped() {
        sendMessage(obtainMessage(ON_RECORD_STOPPED));
    }

    public void notifyRecordFailed() {
        sendMessage(obtainMessage(ON_RECORD_FAILED));
    }

    public void notifyDeviceRotated(int displayOrientationDegree) {
        sendMessage(obtainMessage(ON_DEVICE_ROTATED, displayOrientationDegree, 0));

        // Notify that device orientation changed: 2 for multiples of 180 degrees, 1 otherwise
        int state;
        // Example: 0 or 180 give 2, 90 or 270 give 1.
        if (displayOrientationDegree % 180 == 0) {
            state = 2;
        } else {
            state = 1;
        }

        // Dropping the pending event before posting with a 1 s delay means a burst of rotations
        // delivers only the last state, e.g. rotations to 90 then 180 within a second deliver only
        // state 2.
        removeMessages(ON_DEVICE_ORIENTATION_CHANGED);
        sendMessageDelayed(obtainMessage(ON_DEVICE_ORIENTATION_CHANGED, state, 0), 1000);
    }

    public void setOnMessageListener(OnMessageListener listener) {
        onMessageListener = listener;
    }

    public void notifyStartPreviewFailed() {
        sendMessage(obtainMessage(ON_START_PREVIEW_FAILED));
    }

    public void notifyFPS(int fps) {
        sendMessage(obtainMessage(ON_FPS, fps, 0));
    }

    /**
     * Callbacks run on this handler's looper, one per event code.
     */
    public interface OnMessageListener {
        void onCreated();

        void onDestroyed();

        void onSizeChanged(int width, int height);

        void onPreviewStarted(int cameraCount);

        void onStartPreviewFailed();

        void onRecordStarted();

        void onRecordStopped();

        void onRecordFailed();

        void onDeviceRotated(int displayOrientationDegree);

        void onDeviceOrientationChanged(int state);

        void onFPS(int fps);
    }

}
