/*
 * Stores app settings and counters as ints in a private SharedPreferences file named after the
 * package, all under keys prefixed with v1_. Each model setting is saved as its id, fps or loop
 * count and turned back into an object through the model's own lookup, with the model's default
 * used when nothing is stored. Read and write failures are logged and swallowed, so reads then
 * return the default and writes are lost.
 */
package com.dradetia.hyperZoom.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradetia.hyperZoom.app.model.Fps;
import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;
import com.dradetia.hyperZoom.app.model.Loops;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.app.model.StabilizationPoint;

public class UserPreferences {
    private final static String PREFIX = "v1_";
    private final static String TAG = UserPreferences.class.getName();

    private final static String RUN_NUMBER_KEY = PREFIX + "run_number";
    private final static String HAS_PRO_KEY = PREFIX + "has_pro";

    private final static String INTERVAL_TIME_FUNCTION_KEY = PREFIX + "timing_function";
    private final static String STABILIZATION_POINT_KEY = PREFIX + "stab_point";
    private final static String RESOLUTION_KEY = PREFIX + "resolution";
    private final static String FPS_KEY = PREFIX + "fps";
    private final static String LOOPS_KEY = PREFIX + "loops";

    private final Activity _activity;

    public UserPreferences(Activity p_activity) {
        if (p_activity == null) {
            throw new NullPointerException("activity");
        }

        _activity = p_activity;
    }

    /**
     * Fetches the preferences on each call rather than keeping them in a field.
     */
    private SharedPreferences get() {
        return _activity.getSharedPreferences(_activity.getPackageName(), Context.MODE_PRIVATE);
    }

    private void setInt(String p_key, int p_val) {
        // apply writes to disk asynchronously, so later reads see the value at once even before it
        // reaches disk.
        try {
            get().edit().putInt(p_key, p_val).apply();
        }
        catch (Throwable ex) {
            logException(ex);
        }
    }

    private int getInt(String p_key, int p_default) {
        try {
            return get().getInt(p_key, p_default);
        }
        catch (Throwable ex) {
            logException(ex);
        }

        return p_default;
    }

    private void logException(Throwable ex) {
        Log.e(TAG, "Can read/write shared preferences.", ex);
    }

    /**
     * Reads, adds one and writes back; on a fresh install the default of 0 makes the first call
     * return 1.
     */
    public int increaseRunNumber() {
        int newRunNumber = getInt(RUN_NUMBER_KEY, 0);
        newRunNumber++;
        setInt(RUN_NUMBER_KEY, newRunNumber);

        return newRunNumber;
    }

    /**
     * True only while the pro flag still holds 1; hasPro rewrites a stored 1 to 1000, after which
     * this returns false.
     */
    public boolean isDamagedVersion() {
        return getInt(HAS_PRO_KEY, 0) == 1;
    }

    public void setHasPro(boolean p_hasPro) {
        setInt(HAS_PRO_KEY, p_hasPro ? 1000 : 0);
    }

    /**
     * Pro means the stored flag equals 1000. A stored 1 is upgraded to 1000 here and then counts
     * as pro; 0, a missing key or any other value means no pro.
     */
    public boolean hasPro() {
        int hasProValue = getInt(HAS_PRO_KEY, 0);

        if (hasProValue == 1) {
            hasProValue = 1000;
            setInt(HAS_PRO_KEY, hasProValue);
        }

        return hasProValue == 1000;
    }

    public void setIntervalTimeFunction(IntervalTimingFunction p_tf) {
        setInt(INTERVAL_TIME_FUNCTION_KEY, p_tf.id);
    }

    public IntervalTimingFunction getIntervalTimeFunction() {
        // The lookup receives the stored id, or the default's id when nothing has been saved yet.
        int tfId = getInt(INTERVAL_TIME_FUNCTION_KEY, IntervalTimingFunction.getDefault().id);
        return IntervalTimingFunction.getById(tfId);
    }

    public void setStabilizationPoint(StabilizationPoint p_stabPoint) {
        setInt(STABILIZATION_POINT_KEY, p_stabPoint.id);
    }

    public StabilizationPoint getStabilizationPoint() {
        int id = getInt(STABILIZATION_POINT_KEY, StabilizationPoint.getDefault().id);
        return StabilizationPoint.getById(id);
    }

    public void setResolution(Resolution p_resolution) {
        setInt(RESOLUTION_KEY, p_resolution.id);
    }

    public Resolution getResolution() {
        int id = getInt(RESOLUTION_KEY, Resolution.getDefault().id);
        return Resolution.getById(id);
    }

    public void setFps(Fps p_fps) {
        setInt(FPS_KEY, p_fps.fps);
    }

    public Fps getFps() {
        // Fps and loop settings are keyed by their numeric value rather than by an id.
        int fps = getInt(FPS_KEY, Fps.getDefault().fps);
        return Fps.getByFps(fps);
    }

    public void setLoops(Loops p_loops) {
        setInt(LOOPS_KEY, p_loops.loops);
    }

    public Loops getLoops() {
        int loops = getInt(LOOPS_KEY, Loops.getDefault().loops);
        return Loops.getByLoops(loops);
    }
}
