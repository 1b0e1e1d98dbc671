/*
 * Shows a view when a photo is taken and hides it again about 40 ms later, by checking every 10 ms
 * from a CountDownTimer. notifyPhotoTaken records the time and shows the view, and the timer's
 * ticks hide it once 40 ms have passed; start must be called before stop.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.os.CountDownTimer;
import android.view.View;

public class OverlayTimer {
    private final View _view;

    private CountDownTimer _timer;
    /**
     * Time the view was last shown, or -1 when there is nothing to hide.
     */
    private long _lastTime;

    public OverlayTimer(View view) {
        super();

        _view = view;
    }

    public void start() {
        _lastTime = -1;
        // A duration of Long.MAX_VALUE means the timer effectively never finishes, so it keeps
        // ticking until stop cancels it.
        _timer = new CountDownTimer(Long.MAX_VALUE, 10) {
            @Override
            public void onTick(long l) {
                if (_lastTime >= 0) {
                    long currentTime = System.currentTimeMillis();

                    // Shown at t = 1000 ms, the view is hidden at the first tick after 1040 ms, so
                    // it stays visible for roughly 40 to 50 ms.
                    if (_lastTime + 40 < currentTime) {
                        _view.setVisibility(View.GONE);
                        _lastTime = -1;
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    public void notifyPhotoTaken() {
        _lastTime = System.currentTimeMillis();
        _view.setVisibility(View.VISIBLE);
    }

    public void stop() {
        _timer.cancel();
        _view.setVisibility(View.GONE);
    }
}
