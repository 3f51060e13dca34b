package com.soldevik.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Helper class for camera handling
 */
public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * 4f / 3 is computed in float and then widened, so it differs slightly from 4.0 / 3. The
     * tolerance makes the difference irrelevant.
     */
    private static final double RATIO_16_9 = 16f / 9;
    private static final double RATIO_4_3 = 4f / 3;

    /**
     * Around 16:9 (1.78), ratios from 1.58 to 1.98 pass, so 5:3 does too. Around 4:3 (1.33), the
     * range 1.13 to 1.53 also admits 3:2.
     */
    private static final double ASPECT_TOLERANCE = 0.2;

    /**
     * Returns the preview size that most closely resembles the supplied dimensions.
     *
     * @param targetWidth Screen width
     * @param targetHeight Screen height
     * @param camParams Camera parameters
     *
     * @return Camera Size or {@code null} if such size was not found
     */
    public static Camera.Size getClosesPreviewSize(int targetWidth, int targetHeight, Camera.Parameters camParams) {

        int w = targetWidth;
        int h = targetHeight;

        List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
        Camera.Size closestSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            // Sum of the width and height differences, compared as given, so a portrait target is
            // not swapped against landscape sizes. Example: target 1280x720 against 1280x768
            // differs by 48.
            double diff = Math.abs(size.height - h) + Math.abs(size.width - w);
            if (diff < minDiff) {
                closestSize = size;
                minDiff = diff;
            }
        }
        // Null only when no preview sizes are listed.
        return closestSize;
    }

    /**
     * Try to find optimal preview size with ratio 16:9 or 4:3.
     *
     * @see #getOptimalPreviewSize(int, int, double, Camera.Parameters)
     *
     * @param targetWidth
     * @param targetHeight
     * @param camParams
     * @return
     */
    public static Camera.Size getOptimalPreviewSize(int targetWidth, int targetHeight, Camera.Parameters camParams) {

        // 4:3 is tried only when no size lies within tolerance of 16:9.
        Camera.Size optimalSize = getOptimalPreviewSize(targetWidth, targetHeight, RATIO_16_9, camParams);
        if (optimalSize == null) {
            optimalSize = getOptimalPreviewSize(targetWidth, targetHeight, RATIO_4_3, camParams);
        }
        if (optimalSize == null) {
            // Throws if the supported list is empty.
            optimalSize = camParams.getSupportedPreviewSizes().get(0);
        }
        return optimalSize;
    }

    /**
     *  Returns the preview size that most closely resembles the supplied dimensions and
     *  the supplied recording ratio.
     *
     *  @param targetWidth Screen width
     *  @param targetHeight Screen height
     *  @param aspectRatio Target aspect ratio
     *
     *  @return Optimal camera Size or {@code null} if such size was not found
     */
    private static Camera.Size getOptimalPreviewSize(int targetWidth, int targetHeight, double aspectRatio,
                                                     Camera.Parameters cameraParameters) {

        int w = targetWidth;
        int h = targetHeight;

        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Ties keep the earlier size in the list.
            double diff = Math.abs(size.height - h) + Math.abs(size.width - w);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }
        return optimalSize;
    }

    /**
     * Tries to find optimal size with ratio 16:9 or 4:3.
     *
     * @param cameraParameters
     *
     * @return Optimal camera {@link android.hardware.Camera.Size} or
     *  the first supported if such size was not found
     */
    public static Camera.Size getOptimalRecordSize(Camera.Parameters cameraParameters) {

        Camera.Size optimalSize = getOptimalRecordSize(RATIO_16_9, cameraParameters);
        if (optimalSize == null) {
            optimalSize = getOptimalRecordSize(RATIO_4_3, cameraParameters);
        }
        if (optimalSize == null) {
            List<Camera.Size> videoSizeList = cameraParameters.getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when video sizes are not listed separately, so
            // preview sizes are used instead.
            if (videoSizeList == null) {
                videoSizeList = cameraParameters.getSupportedPreviewSizes();
            }
            optimalSize = videoSizeList.get(0);
        }
        return optimalSize;
    }

    /**
     * Returns the widest recording size, not wider than 1920, that
     * resembles the supplied aspect ratio.
     *
     * @param aspectRatio Target aspect ratio
     *
     * @return Optimal camera {@link android.hardware.Camera.Size} or {@code null}
     * if such size was not found
     */
    private static Camera.Size getOptimalRecordSize(double aspectRatio, Camera.Parameters cameraParameters) {

        Camera.Size optimalSize = null;

        List<Camera.Size> videoSizeList = cameraParameters.getSupportedVideoSizes();
        if (videoSizeList == null) {
            videoSizeList = cameraParameters.getSupportedPreviewSizes();
        }

        for (Camera.Size size : videoSizeList) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // Picks the widest size up to 1920 regardless of height; equal widths keep the earlier
            // one.
            if ((optimalSize == null || optimalSize.width < size.width) && size.width <= 1920) {
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    /**
     * Calculates the correct rotation for canvas.
     *
     * @param surfaceRotation Real surface rotation
     * @param cameraId camera id
     *
     * @return Degrees by which the canvas should be rotated
     */
    public static int getVideoOrientationHint(int surfaceRotation, int cameraId) {

        // Values other than the four rotation constants count as 0 degrees.
        int degrees = 0;
        switch (surfaceRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera, the display degrees are added and the result is negated to
            // undo the mirror. Example: sensor 270 with ROTATION_90 gives 0; a back camera with
            // sensor 90 and ROTATION_90 also gives 0.
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360;  // compensate the mirror
        } else {  // back-facing
            rotation = (info.orientation - degrees + 360) % 360;
        }
        return rotation;
    }

    /**
     * Checks if camera is present on the device.
     *
     * @return {@code true} if camera is accessible or {@code false} otherwise
     */
    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(int cameraId) {
        Camera camera = null;
        try {
            // If open succeeds but a parameter call throws, the open camera is still returned,
            // without these parameters applied.
            camera = Camera.open(cameraId); // attempt to get a Camera instance
            Camera.Parameters cameraParameters = camera.getParameters();
            // Hint video recording and continuous video focus
            cameraParameters.setRecordingHint(true);
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(cameraParameters);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return camera; // returns null if camera is unavailable
    }

    /**
     * Enables or disables flash light for the camera.
     *
     * @param camera Camera instance
     */
    public static void toggleFlashLight(Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            String parametersFlash = parameters.getFlashMode();
            // A null flash mode also leads to a torch request. A RuntimeException from the camera
            // is swallowed.
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(parametersFlash)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException ignored) {
        }
    }

    public static void setClosestFps(Camera.Parameters cameraParameters, int desiredFps) {
        boolean somethingHasBeenSet = false;
        List<int[]> supportedPreviewFpsRange = cameraParameters.getSupportedPreviewFpsRange();
        for (final int[] fpsRange : supportedPreviewFpsRange) {
            String s = "fpsRange " + fpsRange[0] + " - " + fpsRange[1];
            // Ranges are in thousandths of a frame per second, and integer division truncates, so
            // 29970 becomes 29.
            final int min = fpsRange[0] / 1000;
            final int max = fpsRange[1] / 1000;
            // An exact fixed range ends the search at once.
            if (min == desiredFps && max == desiredFps) {
                cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                String s1 = "set the best fpsRange: " + fpsRange[0] + " - " + fpsRange[1];
                return;
            }
            // Later matches overwrite earlier ones, so the last range whose upper bound matches
            // wins unless an exact range follows it.
            if (max == desiredFps) {
                cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                somethingHasBeenSet = true;
                String s1 = "set fpsRange, but trying to find better: " + fpsRange[0] + " - " + fpsRange[1];
            }
        }
        if (!somethingHasBeenSet) {
            // With no match, the last listed range is used; an empty list throws here.
            int[] fpsRange = supportedPreviewFpsRange.get(supportedPreviewFpsRange.size() - 1);
            cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            String s = "finally set fpsRange: " + fpsRange[0] + " - " + fpsRange[1];
        }
    }

}
