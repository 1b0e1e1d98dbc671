/*
 * Callback through which a stabilization run can be cancelled and is told its progress as a
 * fraction.
 */
package com.dradetia.hyperZoom.stablizier;

public interface FramesStabilizerHandler {

    boolean isCancelled();

    void onStabilizationProgress(float progress);
}
