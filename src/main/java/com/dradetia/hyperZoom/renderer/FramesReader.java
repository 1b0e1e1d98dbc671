package com.dradetia.hyperZoom.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Reads the recorded JPEG frames by index, each turned upright by the camera rotation.
 */
public class FramesReader {

    private final String[] _framePaths;
    private final int _rotation;

    public FramesReader(String[] framePaths, int rotation) {
        _framePaths = framePaths;
        _rotation = rotation;
    }

    public int count() {
        return _framePaths.length;
    }

    /**
     * Returns a new bitmap, turned by the rotation in degrees (0, 90, 180 or 270); the caller
     * recycles it. A frame that cannot be decoded throws IllegalStateException.
     */
    public Bitmap read(int index) {
        Bitmap bitmap = BitmapFactory.decodeFile(_framePaths[index]);
        if (bitmap == null) {
            throw new IllegalStateException(String.format("Cannot read frame %s.", _framePaths[index]));
        }

        if (_rotation % 360 == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(_rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }
}
