/*
 * Feeds rising millisecond times to an IntervalCoordinator for the linear 250 ms, 8-frame timing
 * and checks whether each call says execute, wait or stop.
 */
package com.dradetia.hyperZoom.app.utils;

import static org.junit.Assert.assertEquals;

import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;

import org.junit.Test;

public class IntervalCoordinatorTest {

    @Test
    public void takesOneFramePerIntervalThenStops() {
        IntervalCoordinator coordinator = new IntervalCoordinator(IntervalTimingFunction.LINEAR_250MS_8X);

        assertEquals(IntervalCoordinator.JOB_EXECUTE, coordinator.check(0));
        assertEquals(IntervalCoordinator.JOB_WAIT, coordinator.check(100));
        assertEquals(IntervalCoordinator.JOB_EXECUTE, coordinator.check(260));
        assertEquals(IntervalCoordinator.JOB_WAIT, coordinator.check(300));
        // A late check catches up one frame a call.
        assertEquals(IntervalCoordinator.JOB_EXECUTE, coordinator.check(1900));
        for (int i = 0; i < 5; i++) {
            assertEquals(IntervalCoordinator.JOB_EXECUTE, coordinator.check(1950));
        }
        assertEquals(IntervalCoordinator.JOB_WAIT, coordinator.check(2000));
        // The run lasts 8 × 250 = 2000 ms, so a check at 2000 still waits and only one after it
        // stops.
        assertEquals(IntervalCoordinator.JOB_STOP, coordinator.check(2001));
    }
}
