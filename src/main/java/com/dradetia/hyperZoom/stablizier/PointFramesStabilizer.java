/*
 * Stabilizes the sequence on one tracked feature near a pinned spot. It runs chained tracking
 * backwards from the last frame and picks the point closest to the pin in that frame. That point's
 * motion becomes cumulative transforms, which are then normalized to a crop size.
 */
package com.dradetia.hyperZoom.stablizier;

import android.util.Log;

import org.opencv.core.Point;

public class PointFramesStabilizer {

    private static final String TAG = PointFramesStabilizer.class.getName();

    private final OpticalFlowProcessor _processor;

    public PointFramesStabilizer(OpticalFlowProcessor processor) {
        if (processor == null) throw new NullPointerException("processor");
        _processor = processor;
    }

    public FramesStabilizerResult stabilize(float pinRatioX, float pinRatioY) throws InterruptedException {
        // Chaining keeps point indices aligned across frames, which calculateTransformsFromPoint
        // relies on when it reads one index from every frame.
        OpticalFlowProcessor.Result algorithmResult = _processor.process(true, true);
        int refPointIndex = findClosestPointIndex(algorithmResult, pinRatioX, pinRatioY);
        Log.d(TAG, String.format("x: %.2f, y: %.2f", pinRatioX, pinRatioY));
        FramesStabilizerResult result = new FramesStabilizerResult();
        result.points = algorithmResult.points;
        result.refPointIndex = refPointIndex;
        result.transforms = calculateTransformsFromPoint(algorithmResult, refPointIndex);
        StabilizationNormalizer.Result normalized = new StabilizationNormalizer().normalize(result.transforms,
                algorithmResult.frameWidth, algorithmResult.frameHeight);
        result.maxWidth = normalized.maxWidth;
        result.maxHeight = normalized.maxHeight;
        result.cameraShake = normalized.cameraShake;
        return result;
    }

    private int findClosestPointIndex(OpticalFlowProcessor.Result result, float pinRatioX, float pinRatioY){
        // Pin ratios are fractions of the frame size; for example, 0.5 on a 1920-wide frame gives
        // x = 960.
        int x = Math.round(result.frameWidth * pinRatioX);
        int y = Math.round(result.frameHeight * pinRatioY);

        Point[] lastPoints = result.points[result.points.length - 1];
        int minIndex = 0;
        double minDistance = Double.MAX_VALUE;
        for (int i=0;i< lastPoints.length; ++i){
            Point point = lastPoints[i];
            double distance = Math.hypot(x - point.x, y - point.y);
            // The strict comparison keeps the first of equally close points; with no points at
            // all, the index stays 0.
            if (minDistance > distance) {
                minIndex = i;
                minDistance = distance;
            }
        }

        return minIndex;
    }

    /**
     * Frame 0 gets the identity, and each later frame adds the point's move from the previous
     * frame: (100, 50) then (103, 48) adds (-3, +2). The angle sums the processor's per-step
     * angles.
     */
    private Transform[] calculateTransformsFromPoint(OpticalFlowProcessor.Result result, int pointIndex){
        Transform[] transforms = new Transform[result.frameCount];
        transforms[0] = new Transform(0, 0, 0);
        double a = 0, x = 0, y = 0;
        for (int i=1;i<result.frameCount;++i){
            Point prev = result.points[i - 1][pointIndex];
            Point cur = result.points[i][pointIndex];
            x += prev.x - cur.x;
            y += prev.y - cur.y;
            a += result.transforms[i].a;
            transforms[i] = new Transform(x, y, a);
        }
        return transforms;
    }
}
