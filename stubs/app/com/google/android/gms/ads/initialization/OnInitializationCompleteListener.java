// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: it serves no ads, only a placeholder.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
