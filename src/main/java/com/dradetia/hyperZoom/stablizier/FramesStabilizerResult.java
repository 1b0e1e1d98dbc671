/*
 * Output of a stabilization run: cumulative per-frame transforms, tracked points, crop size and
 * shake fraction.
 */
package com.dradetia.hyperZoom.stablizier;

import org.opencv.core.Point;

public class FramesStabilizerResult {
    public int maxWidth;
    public int maxHeight;
    public Transform[] transforms;
    public Point[][] points;
    public float cameraShake;
    public Integer refPointIndex;
}
