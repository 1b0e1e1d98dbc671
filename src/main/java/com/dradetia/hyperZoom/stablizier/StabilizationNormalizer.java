/*
 * Turns cumulative per-frame transforms into one common crop. It shifts all offsets so none is
 * positive, then works out how far rotation pulls each frame's corner inward. Next it shifts the
 * offsets by the largest such margin, and finally it finds the width and height that every frame
 * still covers. The transforms are changed in place, and each step reads the offsets left by the
 * one before.
 */
package com.dradetia.hyperZoom.stablizier;

import android.util.Log;

public class StabilizationNormalizer {

    private static final String TAG = StabilizationNormalizer.class.getName();

    public Result normalize(Transform[] transforms, int frameWidth, int frameHeight) {
        // Removing unnecessary blank space before rotation crop
        removeLeftTopBlankSpaceFromTransforms(transforms);

        // Rotation crop
        // crop all rotated images to one size
        double[][] crop = cropRotatedBorders(transforms, frameWidth, frameHeight);
        double[] maxCrop = calcMaxRotatedBorder(crop);
        moveLeftTopTransformsByMaxCrop(transforms, maxCrop);
        double[] maxWH = determineMaxWidthHeight(transforms, frameWidth, frameHeight, maxCrop);

        // Results
        Result result = new Result();
        result.maxWidth = (int) Math.round(maxWH[0]);
        result.maxHeight = (int) Math.round(maxWH[1]);
        // The shake is the share of frame area lost; for example, a 1800x1000 crop of a 1920x1080
        // frame gives 1 - 1800000/2073600 ≈ 0.13.
        result.cameraShake = 1f - (float)result.maxWidth * result.maxHeight / (frameWidth * frameHeight);
        return result;
    }

    /**
     * Rotates the half-diagonal corner vector by each frame's angle and measures how far the
     * corner moves on each axis. With halves of 960x540 and a = 0.01 rad, this gives about 5.5 px
     * in x and 9.6 px in y; an angle of 0 gives no crop.
     */
    private double[][] cropRotatedBorders(Transform[] transforms, int imgWidth, int imgHeight){
        int imgWidth2 = imgWidth / 2;
        int imgHeight2 = imgHeight / 2;
        double hypot = Math.sqrt(imgWidth2 * imgWidth2 + imgHeight2 * imgHeight2);
        double a0 = Math.atan2(imgHeight2, imgWidth2);
        double[][] crop = new double[transforms.length][];
        for (int i = 0; i < transforms.length; i++) {
            double a = transforms[i].a;
            double x = Math.cos(a + a0) * hypot;
            double y = Math.sin(a + a0) * hypot;

            double xCrop = Math.abs(imgWidth2 - x);
            double yCrop = Math.abs(imgHeight2 - y);
            Log.i(TAG, String.format("crop: %f %f", xCrop, yCrop));
            crop[i] = new double[]{xCrop, yCrop};
        }
        return crop;
    }

    private double[] calcMaxRotatedBorder(double[][] crop){
        double maxCropX = 0;
        double maxCropY = 0;
        for (double[] frameCrop : crop) {
            if (frameCrop[0] > maxCropX) maxCropX = frameCrop[0];
            if (frameCrop[1] > maxCropY) maxCropY = frameCrop[1];
        }
        Log.i(TAG, String.format("max rotated crop: %f %f", maxCropX, maxCropY));
        return new double[]{maxCropX, maxCropY};
    }

    /**
     * Subtracts the largest positive x and the largest positive y from every transform, so that
     * afterwards no offset is positive; for example, x values 0, 5, -3 become -5, 0, -8.
     */
    private void removeLeftTopBlankSpaceFromTransforms(Transform[] transforms){
        double maxMinX = 0;
        double maxMinY = 0;
        for (Transform transform : transforms) {
            if (transform.x > 0 && maxMinX < transform.x) maxMinX = transform.x;
            if (transform.y > 0 && maxMinY < transform.y) maxMinY = transform.y;
        }
        if (maxMinX > 0 || maxMinY > 0) {
            Log.i(TAG, String.format("normalization: %f %f", maxMinX, maxMinY));
            for (Transform t : transforms) {
                t.x -= maxMinX;
                t.y -= maxMinY;
            }
        }
    }

    private void moveLeftTopTransformsByMaxCrop(Transform[] transforms, double[] maxCrop){
        for (Transform t : transforms) {
            t.x -= maxCrop[0];
            t.y -= maxCrop[1];
        }
    }

    private double[] determineMaxWidthHeight(Transform[] transforms, int imgWidth, int imgHeight, double[] maxCrop){
        // Starting from the frame size, the result never exceeds it. Each frame's negative offset,
        // which already holds the rotation crop on the left and top, and the rotation crop on the
        // right and bottom shrink width and height.
        double maxWidth = imgWidth, maxHeight = imgHeight;
        for (Transform t : transforms) {
            // For example, x = -5 becomes -10.5 after the 5.5 px crop shift, so the width left is
            // -10.5 + 1920 - 5.5 = 1904.
            double x = t.x + imgWidth - maxCrop[0];
            double y = t.y + imgHeight - maxCrop[1];
            if (x < maxWidth) maxWidth = x;
            if (y < maxHeight) maxHeight = y;
        }
        Log.i(TAG, String.format("maxWidth: %f (%.2f) maxHeight: %f (%.2f)", maxWidth, (float)maxWidth / imgWidth, maxHeight, (float)maxHeight / imgHeight));
        return new double[] {maxWidth, maxHeight};
    }

    public static class Result {
        int maxWidth;
        int maxHeight;
        float cameraShake;
    }
}
