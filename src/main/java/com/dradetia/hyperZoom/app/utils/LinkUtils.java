/*
 * Opens this app's store listing or the developer's other apps, trying the store app's market URI
 * first and falling back to the matching web page.
 */
package com.dradetia.hyperZoom.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class LinkUtils {
    private final static String packageName = "com.example.hyperzoom";
    private final static String developerName = "exampledev";

    public static void openRateThisApp(Activity p_activity) {
        Uri rateUri = Uri.parse("market://details?id=" + packageName);
        Uri rateFallbackUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);

        openMarketLink(p_activity, rateUri, rateFallbackUri);
    }

    public static void openMoreApps(Activity p_activity) {
        Uri moreAppsUri = Uri.parse("market://search?q=pub:\"" + developerName + "\"");
        Uri moreAppsFallbackUri = Uri.parse("https://play.google.com/store/apps/developer?id=" + developerName);

        openMarketLink(p_activity, moreAppsUri, moreAppsFallbackUri);
    }

    private static void openMarketLink(Activity p_activity, Uri p_marketUri, Uri p_fallbackUri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, p_marketUri);
            // No-history keeps the store out of the back stack, while new-document with
            // multiple-task opens it as its own task. When no app handles the market scheme the
            // web URI is opened instead, and an ActivityNotFoundException from that second start
            // reaches the caller.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            p_activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            p_activity.startActivity(new Intent(Intent.ACTION_VIEW, p_fallbackUri));
        }
    }
}
