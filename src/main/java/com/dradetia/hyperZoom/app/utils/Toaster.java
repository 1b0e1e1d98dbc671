package com.dradetia.hyperZoom.app.utils;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

public class Toaster {
    private final TextView _textView;
    private CountDownTimer _toastTimer;

    public Toaster(TextView p_textView) {
        if (p_textView == null) {
            throw new NullPointerException("textView");
        }

        _textView = p_textView;
    }

    public void toast(final String p_msg) {
        // Cancelling the previous timer keeps its onFinish from hiding a newer message early, so
        // each toast restarts the two-second window.
        if (_toastTimer != null) {
            _toastTimer.cancel();
        }

        _textView.setText(p_msg);
        _textView.setVisibility(View.VISIBLE);

        // 2000 ms in total; the 1500 ms tick interval only drives onTick, which does nothing.
        _toastTimer = new CountDownTimer(2000, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                _textView.setVisibility(View.GONE);
                _toastTimer = null;
            }
        }.start();
    }
}
