/*
 * Runs the frame stabilizers on synthetic JPEG frames and checks the transforms they return.
 * WholeFramesStabilizer and PointFramesStabilizer each take an OpticalFlowProcessor built from a
 * FramesReader over the frame paths and a FramesStabilizerHandler; the test's Handler records the
 * last progress reported and can ask for cancellation. StabilizationNormalizer is checked on its
 * own, with hand-made transforms, for crop size, shake score and shifted offsets.
 */
package com.dradetia.hyperZoom.stablizier;

import static com.dradetia.hyperZoom.AppTestSupport.scene;
import static com.dradetia.hyperZoom.AppTestSupport.writeFrames;
import static com.dradetia.hyperZoom.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dradetia.hyperZoom.renderer.FramesReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StabilizerTest {

    /**
     * Unrelated to android.os.Handler despite the name; the stabilizer polls cancelled through
     * isCancelled and reports progress into progress.
     */
    private static class Handler implements FramesStabilizerHandler {
        boolean cancelled;
        float progress;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void onStabilizationProgress(float progress) {
            this.progress = progress;
        }
    }

    @Test
    public void wholeFrameRecoversTheShakeOffsets() throws Exception {
        FramesReader reader = new FramesReader(writeFrames(5, 320, 240, 6, -4), 0);
        Handler handler = new Handler();
        FramesStabilizerResult result = new WholeFramesStabilizer(new OpticalFlowProcessor(reader, handler)).stabilize();

        for (int i = 1; i < 5; i++) {
            // Consecutive corrections differ by the opposite of the per-frame shift given to
            // writeFrames (6, -4), within half a pixel, with no rotation.
            assertEquals(-6, result.transforms[i].x - result.transforms[i - 1].x, 0.5);
            assertEquals(4, result.transforms[i].y - result.transforms[i - 1].y, 0.5);
            assertEquals(0, result.transforms[i].a, 0.01);
        }
        // Over five frames a 6 px step adds up to 4 × 6 = 24 px and a 4 px step to 16 px, so the
        // area common to all frames is about 296 × 224.
        assertEquals(320 - 24, result.maxWidth, 3);
        assertEquals(240 - 16, result.maxHeight, 3);
        assertTrue(result.cameraShake > 0 && result.cameraShake < 1);
        // Progress ends at 1 once every frame has been processed.
        assertEquals(1f, handler.progress, 0.001);
    }

    @Test
    public void pinnedPointFollowsItsFeatureNotTheBackground() throws Exception {
        // The background stands still while a white square moves right by 5 px a frame.
        String[] paths = new String[5];
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int i = 0; i < paths.length; i++) {
            Bitmap frame = scene(320, 240, 0, 0);
            new Canvas(frame).drawRect(150 + 5 * i, 100, 190 + 5 * i, 140, white);
            paths[i] = writeJpeg(frame);
        }
        FramesReader reader = new FramesReader(paths, 0);
        // The last frame is the reference; its square's corner is at (170, 100).
        FramesStabilizerResult result = new PointFramesStabilizer(new OpticalFlowProcessor(reader, new Handler())).stabilize(170 / 320f, 100 / 240f);

        for (int i = 1; i < 5; i++) {
            // Corrections follow the square rather than the still background: x steps by -5,
            // undoing its 5 px move, and y by 0, each within one pixel.
            assertEquals(-5, result.transforms[i].x - result.transforms[i - 1].x, 1);
            assertEquals(0, result.transforms[i].y - result.transforms[i - 1].y, 1);
        }
        assertTrue(result.refPointIndex != null);
    }

    @Test
    public void normalizerCropsToTheAreaCommonToAllFrames() {
        Transform[] transforms = {new Transform(0, 0, 0), new Transform(-10, 5, 0), new Transform(4, -3, 0)};
        StabilizationNormalizer.Result result = new StabilizationNormalizer().normalize(transforms, 100, 80);

        // x offsets 0, -10 and 4 span 14, giving 100 - 14 = 86; y offsets 0, 5 and -3 span 8,
        // giving 80 - 8 = 72; shake is 1 - 6192/8000 ≈ 0.226.
        assertEquals(86, result.maxWidth);
        assertEquals(72, result.maxHeight);
        assertEquals(1 - 86 * 72 / 8000f, result.cameraShake, 0.0001);
        // Each offset is shifted so the largest becomes 0: x moves by -4, so -10 becomes -14; y
        // moves by -5, so -3 becomes -8.
        assertEquals(-14, transforms[1].x, 0.001);
        assertEquals(-8, transforms[2].y, 0.001);
    }

    @Test
    public void rotationCropShrinksTheCommonArea() {
        Transform[] transforms = {new Transform(0, 0, 0), new Transform(0, 0, Math.toRadians(5))};
        StabilizationNormalizer.Result result = new StabilizationNormalizer().normalize(transforms, 100, 80);

        // A 5° turn pushes the first transform's offsets below zero, and the crop is twice that
        // offset on each axis.
        assertTrue(transforms[0].x < 0 && transforms[0].y < 0);
        // The crop comes off each side once; the offsets already hold it on the left and top.
        assertEquals(Math.round(100 + 2 * transforms[0].x), result.maxWidth);
        assertEquals(Math.round(80 + 2 * transforms[0].y), result.maxHeight);
    }

    @Test
    public void cancellationStopsStabilization() throws Exception {
        Handler handler = new Handler();
        // Set before stabilize runs, so it throws InterruptedException instead of returning a
        // result.
        handler.cancelled = true;
        try {
            new WholeFramesStabilizer(new OpticalFlowProcessor(new FramesReader(writeFrames(3, 64, 48, 2, 2), 0), handler)).stabilize();
            fail();
        } catch (InterruptedException expected) {
        }
    }
}
