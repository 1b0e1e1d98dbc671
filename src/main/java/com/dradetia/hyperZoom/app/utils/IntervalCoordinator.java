/*
 * Tells a repeating job, from the elapsed milliseconds, whether to run now, wait or stop,
 * following the interval lengths of an IntervalTimingFunction; each interval's job runs at most
 * once.
 */
package com.dradetia.hyperZoom.app.utils;

import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;

import java.util.Arrays;

public class IntervalCoordinator {
    public static final short JOB_WAIT = 0;
    public static final short JOB_EXECUTE = 1;
    public static final short JOB_STOP = 2;

    private final IntervalTimingFunction _tf;
    private final boolean[] _states;
    private final int _total;

    public IntervalCoordinator(IntervalTimingFunction p_tf) {
        _tf = p_tf;
        _states = new boolean[p_tf.intervals.length];
        Arrays.fill(_states, false);
        _total = p_tf.getTotalInterval();
    }

    /**
     * The first call always executes; interval idx+1 executes once intervals 0..idx sum to at most
     * p_timeMs. With intervals 100 and 200: check(0) executes, check(50) waits, check(150)
     * executes. One job fires per call, so late calls catch up one at a time.
     */
    public synchronized int check(int p_timeMs) {
        int elapsedTime = 0;
        for (int idx = 0; idx < _tf.intervals.length; idx++) {
            if (!_states[idx]) {
                _states[idx] = true;
                return JOB_EXECUTE;
            }
            elapsedTime += _tf.intervals[idx];
            if (elapsedTime > p_timeMs) {
                break;
            }
        }
        if (p_timeMs > _total) {
            return JOB_STOP;
        }
        return JOB_WAIT;
    }
}
