/*
 * Loads a keyword-targeted banner into an AdView, starting the Mobile Ads SDK first if it hasn't
 * finished starting. The static flag is set only inside the SDK's completion callback. The first
 * call loads its ad after initialization completes, and calls after that load at once. If
 * initialize throws, the error is logged and no ad is requested.
 */
package com.dradetia.hyperZoom.app.activities.finalization;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdUtils {

    private static final String TAG = AdUtils.class.getName();

    private static boolean _initialized;

    public static void initialize(Activity activity, final AdView view) {
        if (!_initialized) {
            try {
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        _initialized = true;
                        loadAd(view);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "error", e);
            }
        } else {
            loadAd(view);
        }
    }

    private static void loadAd(AdView view) {
        // Each call builds a fresh request with the same four keywords.
        AdRequest adRequest = new AdRequest.Builder()
                .addKeyword("photo")
                .addKeyword("video")
                .addKeyword("filters")
                .addKeyword("camera")
                .build();

        view.loadAd(adRequest);
    }
}
