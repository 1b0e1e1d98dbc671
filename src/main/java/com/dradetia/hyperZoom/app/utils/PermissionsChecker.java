/*
 * Checks and requests, as one group, the permissions the app needs: camera, external storage read
 * and write, internet and billing.
 */
package com.dradetia.hyperZoom.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsChecker {
    private static final String[] _permissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            "com.android.vending.BILLING"
    };

    public static boolean areRequiredPermissionsGranted(Activity p_activity) {
        // Stops at the first permission not granted, so one missing permission makes the whole
        // check false.
        for (int i = 0; i < _permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(p_activity, _permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestRequiredPermissions(Activity p_activity) {
        // Requests all five at once; the activity receives the outcome in
        // onRequestPermissionsResult with request code 50.
        ActivityCompat.requestPermissions(p_activity, _permissions, 50);
    }
}
