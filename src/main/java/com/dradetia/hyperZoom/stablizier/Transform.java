package com.dradetia.hyperZoom.stablizier;

/**
 * Offset of a frame in pixels (x, y) and its angle in radians (a). Mutable, so normalization can
 * shift it in place.
 */
public class Transform {
    public double x;
    public double y;
    public double a;

    public Transform(double x, double y, double a) {
        this.x = x;
        this.y = y;
        this.a = a;
    }
}
