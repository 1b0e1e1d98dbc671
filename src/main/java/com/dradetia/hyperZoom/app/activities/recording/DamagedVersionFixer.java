/*
 * Creates a PaymentManager for the given activity, connects it and, as soon as the manager reports
 * that it is ready, asks it to restore purchases. Payment errors and the number of reloaded
 * purchases are only logged.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.app.Activity;
import android.util.Log;

import com.dradetia.hyperZoom.app.activities.buyPro.PaymentManager;

public class DamagedVersionFixer {
    /**
     * Static so the listener can reach the manager; each call replaces the manager from the
     * previous call.
     */
    private static PaymentManager _manager;
    
    private final static String TAG = DamagedVersionFixer.class.getName();
    
    public static void tryFixPayment(Activity activity) {
        Log.d(TAG, "Run fixer...");

        _manager = new PaymentManager(activity, new PaymentManager.PaymentManagerListener() {
            @Override
            public void onReadyChanged() {
                Log.d(TAG, "Ready changed.");

                // onReadyChanged can report either state, so restoring starts only when the
                // manager is actually ready.
                if (_manager.isReady()) {
                    Log.d(TAG, "Start restoring...");
                    _manager.restore();
                }
            }

            @Override
            public void onPaymentError(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onPurchasesReloaded(String[] productIds) {
                Log.d(TAG, String.format("Purchases reload: %d", productIds.length));
            }
        });

        _manager.connect();
    }
}
