/*
 * Posts a runnable to the main looper's queue, so it runs later on the UI thread.
 */
package com.dradetia.hyperZoom.app.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static void runOnUiThread(Runnable p_r) {
        new Handler(Looper.getMainLooper()).post(p_r);
    }
}
