// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: it serves no ads, only a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Keeps the last request and shows a plain placeholder where the ad would be.
 */
public class AdView extends TextView {
    private AdRequest _request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        _request = request;
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public AdRequest getRequest() {
        return _request;
    }
}
