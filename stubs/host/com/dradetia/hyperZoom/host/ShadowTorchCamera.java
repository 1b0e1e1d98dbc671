// Stand-in for a phone camera's torch: Robolectric's camera shadow offers the flash modes auto, on
// and off only. A camera that the host gives a torch reports torch and off.
package com.dradetia.hyperZoom.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashSet;
import java.util.Set;

@Implements(Camera.class)
public class ShadowTorchCamera extends ShadowCamera {
    private static final Set<Integer> _torchCameraIds = new HashSet<>();

    public static void addTorch(int cameraId) {
        _torchCameraIds.add(cameraId);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        if (_torchCameraIds.contains(cameraId)) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF + "," + Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
        return camera;
    }

    @Resetter
    public static void reset() {
        _torchCameraIds.clear();
        ShadowCamera.clearCameraInfo();
    }
}
