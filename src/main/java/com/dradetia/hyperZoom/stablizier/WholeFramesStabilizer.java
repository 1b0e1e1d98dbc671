/*
 * Stabilizes whole-frame motion by running non-chained tracking forward from frame 0. Each frame's
 * step transform is summed into a cumulative offset from frame 0, and the result is normalized
 * into a crop size; no reference point is chosen.
 */
package com.dradetia.hyperZoom.stablizier;

public class WholeFramesStabilizer {

    private static final String TAG = WholeFramesStabilizer.class.getName();

    private final OpticalFlowProcessor _processor;

    public WholeFramesStabilizer(OpticalFlowProcessor processor) {
        if (processor == null) throw new NullPointerException("processor");
        _processor = processor;
    }

    public FramesStabilizerResult stabilize() throws InterruptedException {
        OpticalFlowProcessor.Result algorithmResult = _processor.process(false, false);
        Transform[] calculatedTransforms = new Transform[algorithmResult.transforms.length];

        // Frame 0 is the reference, which process gave the identity transform.
        calculatedTransforms[0] = algorithmResult.transforms[0];
        double dx = 0.0;
        double dy = 0.0;
        double da = 0.0;
        // Running sums of the per-step values: steps (2, 0) and (3, -1) give frames 1 and 2
        // offsets of (2, 0) and (5, -1).
        for (int i = 1; i < algorithmResult.transforms.length; i += 1) {
            dx += algorithmResult.transforms[i].x;
            dy += algorithmResult.transforms[i].y;
            da += algorithmResult.transforms[i].a;
            calculatedTransforms[i] = new Transform(dx, dy, da);
        }

        FramesStabilizerResult result = new FramesStabilizerResult();
        result.points = algorithmResult.points;
        result.transforms = calculatedTransforms;
        StabilizationNormalizer.Result normalized = new StabilizationNormalizer().normalize(result.transforms,
                algorithmResult.frameWidth, algorithmResult.frameHeight);

        result.maxWidth = normalized.maxWidth;
        result.maxHeight = normalized.maxHeight;
        result.cameraShake = normalized.cameraShake;
        return result;
    }
}
