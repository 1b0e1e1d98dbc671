/*
 * Static helpers for the legacy android.hardware.Camera API that align the preview with the
 * screen, choose focus mode and preview size, and drive the torch. The orientation path takes the
 * display rotation in degrees and the camera's CameraInfo into getCameraOrientation, and its
 * result is either applied to the camera or returned for rotating frames. Each setter reads the
 * camera's Parameters, changes one setting and writes them back with setParameters, so they can be
 * called in any order on an open camera.
 */
package com.dradetia.hyperZoom.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class CameraUtils {
    private static final String TAG = CameraUtils.class.getName();

    /**
     * Maps the default display's Surface rotation constant to degrees; a value outside the four
     * constants falls back to 0.
     */
    private static int getDisplayRotation(Context p_context) {
        WindowManager wm = (WindowManager) p_context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    private static Camera.CameraInfo getCameraInfo(int p_cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(p_cameraId, info);

        return info;
    }

    /**
     * Degrees to rotate the preview clockwise. A front camera is mirrored, so its sensor angle and
     * the display rotation are added and then negated: orientation 270 with the display at 90
     * gives (270+90)%360=0, then (360-0)%360=0. A back camera subtracts instead: orientation 90
     * with the display at 0 gives (90-0+360)%360=90, where adding 360 keeps the result
     * non-negative.
     */
    private static int getCameraOrientation(Camera.CameraInfo p_cameraInfo, int p_displayRotation) {
        if (p_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (p_cameraInfo.orientation + p_displayRotation) % 360) % 360;
        }

        return (p_cameraInfo.orientation - p_displayRotation + 360) % 360;
    }

    /**
     * Applies the computed angle to the preview and also returns it, so callers can reuse the same
     * degrees.
     */
    public static int setCameraDisplayOrientation(Context p_context, int p_cameraId, android.hardware.Camera p_camera) {
        Camera.CameraInfo info = getCameraInfo(p_cameraId);
        int rotation = getDisplayRotation(p_context);
        int degrees = getCameraOrientation(info, rotation);

        p_camera.setDisplayOrientation(degrees);

        return degrees;
    }

    /**
     * Gives the same angle as setCameraDisplayOrientation without touching the camera, except that
     * a front camera at 90 is reported as 270: orientation 270 with the display at 0 gives
     * (360-270)%360=90, which is returned as 270. p_camera is not read.
     */
    public static int getCameraPreviewRotation(Context p_context, int p_cameraId, android.hardware.Camera p_camera) {
        Camera.CameraInfo info = getCameraInfo(p_cameraId);
        int displayRotation = getDisplayRotation(p_context);
        int orientation = getCameraOrientation(info, displayRotation);

        if (orientation == 90 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return 270;
        }

        return orientation;
    }

    /**
     * Prefers continuous video focus, then infinity; if neither is supported or the list is null
     * the current mode is kept, but the parameters are still written back.
     */
    public static void setAutoFocus(android.hardware.Camera p_camera) {
        Camera.Parameters params = p_camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Log.d(TAG, "Focus mode: FOCUS_MODE_CONTINUOUS_VIDEO.");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                Log.d(TAG, "Focus mode: FOCUS_MODE_INFINITY.");
            }
        }

        p_camera.setParameters(params);
    }

    public static Camera.Size setBiggestPreviewSize(android.hardware.Camera p_camera) {
        Camera.Parameters params = p_camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // The supported list must be non-empty, since its first entry seeds the search.
        Camera.Size biggestSize = sizes.get(0);

        for (Camera.Size size : sizes) {
            int currPixels = size.width * size.height;
            int prevPixels = biggestSize.width * biggestSize.height;

            // Strictly greater, so among sizes with equal pixel counts the earliest listed one
            // wins.
            if (currPixels > prevPixels) {
                biggestSize = size;
            }
        }

        params.setPreviewSize(biggestSize.width, biggestSize.height);
        p_camera.setParameters(params);

        return biggestSize;
    }

    /**
     * True only when the device reports a flash and the camera supports both torch and off, the
     * two modes toggleFlash switches between.
     */
    public static boolean hasFlash(Context p_context, Camera p_camera) {
        boolean isFbAvailable = p_context
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!isFbAvailable) {
            return false;
        }

        Camera.Parameters parameters = p_camera.getParameters();

        List<String> availableFlashModes = parameters.getSupportedFlashModes();
        if (availableFlashModes != null) {
            boolean canOnOff = availableFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                    && availableFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF);

            return canOnOff;
        }

        return false;
    }

    public static boolean toggleFlash(Camera p_camera) {
        Camera.Parameters parameters = p_camera.getParameters();

        String flashMode = parameters.getFlashMode();

        boolean newTorchStatus;

        // A null mode or any mode other than torch counts as off, so the call turns the torch on;
        // the returned flag is the new torch state.
        if (flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            newTorchStatus = false;
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            newTorchStatus = true;
        }

        p_camera.setParameters(parameters);

        return newTorchStatus;
    }
}
