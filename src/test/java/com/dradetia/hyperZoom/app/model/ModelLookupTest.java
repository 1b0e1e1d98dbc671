/*
 * Checks that the model lookups by id or by value return the matching constant and that an unknown
 * id or value makes every lookup throw IllegalStateException.
 */
package com.dradetia.hyperZoom.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ModelLookupTest {

    @Test
    public void lookupsFindKnownValuesAndRejectUnknownOnes() {
        assertEquals(StabilizationPoint.CENTER, StabilizationPoint.getById(2000));
        assertNull(StabilizationPoint.getDefault().x);
        assertEquals(Resolution.SQUARE_LQ, Resolution.getById(2000));
        assertEquals(Fps.FPS_20, Fps.getByFps(20));
        assertEquals(Loops.TWO, Loops.getByLoops(2));
        assertEquals(IntervalTimingFunction.EASY_IN_1S_8S, IntervalTimingFunction.getById(6001));

        Runnable[] unknown = {
                () -> StabilizationPoint.getById(3),
                () -> Resolution.getById(3),
                () -> Fps.getByFps(30),
                () -> Loops.getByLoops(6),
                () -> IntervalTimingFunction.getById(3),
        };
        for (Runnable lookup : unknown) {
            try {
                lookup.run();
                // fail() is reached only if the lookup returns; its AssertionError is not an
                // IllegalStateException, so the catch does not swallow it.
                fail();
            } catch (IllegalStateException expected) {
            }
        }
    }
}
