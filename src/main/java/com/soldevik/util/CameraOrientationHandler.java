/*
 * Locks the activity to its current display rotation while video is recorded, and reports device
 * rotation as camera-corrected degrees. MyOrientationEventListener sorts raw sensor degrees into
 * four Surface rotation buckets. On each bucket change it calls evaluateRotation, which converts
 * the bucket with CameraUtils.getVideoOrientationHint for the current cameraId and passes the
 * result to the OnSurfaceRotation callback, so that callback must be set before start.
 * lockOrientation saves the requested orientation, pins the matching screen orientation and stops
 * the listener; unlockOrientation restores the saved value and restarts it.
 */
package com.soldevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Helper class for orientation handling
 */
public class CameraOrientationHandler {

    private static final String TAG = CameraOrientationHandler.class.getSimpleName();

    private final Activity activity;
    private MyOrientationEventListener orientationEventListener;
    /**
     * Restored by unlockOrientation; if unlock runs before any lock, it requests sensor landscape.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private OnSurfaceRotation onSurfaceRotation;
    /**
     * Used by both getRotationDegrees and evaluateRotation, so changing it affects the next
     * reported rotation.
     */
    private int cameraId = 0;

    public CameraOrientationHandler(Activity activity) {
        this.activity = activity;
        orientationEventListener = new MyOrientationEventListener(activity);
    }

    public void start() {
        orientationEventListener.enable();
    }


    public void stop() {
        orientationEventListener.disable();
    }

    public void unlockOrientation() {
        activity.setRequestedOrientation(previousOrientation);
        orientationEventListener.enable();
    }

    /**
     * Lock the surface orientation.
     *
     * @return Orientation hint
     */
    public int lockOrientation() {
        int rotationHint;
        int androidCameraOrientation;

        // Saved before the new orientation is requested, so unlockOrientation can return to it.
        previousOrientation = activity.getRequestedOrientation();

        // The returned hint is a fixed value per display rotation and, unlike getRotationDegrees,
        // does not consult cameraId; for example ROTATION_0 pins portrait and returns 90.
        int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (orientation) {
            case Surface.ROTATION_90:
                androidCameraOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                rotationHint = 0;
                break;
            case Surface.ROTATION_270:
                androidCameraOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                rotationHint = 180;
                break;
            case Surface.ROTATION_180:
                androidCameraOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                rotationHint = 270;
                break;
            case Surface.ROTATION_0:
                androidCameraOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                rotationHint = 90;
                break;
            default:
                androidCameraOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                rotationHint = 0;
                break;
        }

        activity.setRequestedOrientation(androidCameraOrientation);
        // While locked, no sensor rotations reach the callback.
        orientationEventListener.disable();
        return rotationHint;
    }

    /**
     * Uses the current display rotation and the camera's mounting and facing, via
     * getVideoOrientationHint.
     */
    public int getRotationDegrees() {
        final int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return CameraUtils.getVideoOrientationHint(orientation, cameraId);
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setOnSurfaceRotation(OnSurfaceRotation onSurfaceRotation) {
        this.onSurfaceRotation = onSurfaceRotation;
    }

    private class MyOrientationEventListener extends OrientationEventListener {

        /**
         * Last bucket reported; the callback fires only when the bucket changes, not on every
         * sensor reading.
         */
        private int sensorRotation = OrientationEventListener.ORIENTATION_UNKNOWN;

        public MyOrientationEventListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int rotation) {

            // An unknown reading, such as when the device lies flat, clears the bucket, so the
            // next valid reading reports even if it falls in the same bucket as before.
            if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                sensorRotation = OrientationEventListener.ORIENTATION_UNKNOWN;
                return;
            }
            // Sensor degrees run opposite to display rotation: 45 to 134 maps to ROTATION_270 and
            // 225 to 314 maps to ROTATION_90.
            if (rotation >= 45 && rotation < 135) {
                if (sensorRotation != Surface.ROTATION_270) {
                    sensorRotation = Surface.ROTATION_270;
                    evaluateRotation(sensorRotation);
                }
                return;
            }
            if (rotation >= 135 && rotation < 225) {
                if (sensorRotation != Surface.ROTATION_180) {
                    sensorRotation = Surface.ROTATION_180;
                    evaluateRotation(sensorRotation);
                }
                return;
            }
            if (rotation >= 225 && rotation < 315) {
                if (sensorRotation != Surface.ROTATION_90) {
                    sensorRotation = Surface.ROTATION_90;
                    evaluateRotation(sensorRotation);
                }
                return;
            }
            // This range wraps around 0, so readings of 315 to 359 and 0 to 44 both count as
            // upright.
            if (rotation >= 315 || rotation < 45) {
                if (sensorRotation != Surface.ROTATION_0) {
                    sensorRotation = Surface.ROTATION_0;
                    evaluateRotation(sensorRotation);
                }
            }
        }

    }

    private void evaluateRotation(int rotation) {
        int activityRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        String test = "rotation " + rotation + " | activityRotation " + activityRotation;

        // The bucket is treated as a display rotation and converted to degrees for the current
        // camera before it is delivered.
        onSurfaceRotation.onReverseRotation(CameraUtils.getVideoOrientationHint(rotation, cameraId));
    }

    public interface OnSurfaceRotation {

        void onReverseRotation(int rotation);
    }

}
