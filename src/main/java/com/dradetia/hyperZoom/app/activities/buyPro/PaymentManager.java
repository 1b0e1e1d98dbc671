/*
 * Wraps a Play Billing client for in-app items and reports to a single PaymentManagerListener.
 * connect() must run first, because isReady, disconnect, restore and buy all dereference the
 * client it creates. buy looks up the item's details and launches the billing flow, whose result
 * arrives in onPurchasesUpdated. restore checks the purchase history and then takes the purchases
 * the client currently lists. Both paths end in acknowledgeAndReloadPurchases, and every listener
 * callback is posted to the activity's UI thread through runOnUiThread.
 */
package com.dradetia.hyperZoom.app.activities.buyPro;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentManager implements PurchasesUpdatedListener {
    /**
     * Null until connect() runs; each connect() call builds and stores a fresh client.
     */
    private BillingClient _client;
    private final Activity _activity;
    private final PaymentManagerListener _listener;
    private final String TAG = PaymentManager.class.getName();

    public PaymentManager(Activity activity, PaymentManagerListener listener) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }

        if (listener == null) {
            throw new NullPointerException("listener");
        }

        _activity = activity;
        _listener = listener;
    }

    /*
     * Life Cycle
     *****************************************************************************************************************/

    public void connect() {
        _client = BillingClient.newBuilder(_activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        _client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                // A failed setup reports only an error and no ready change, so the listener hears
                // nothing from onReadyChanged in that case.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    String msg = String.format(Locale.ENGLISH, "Cannot connect to to billing service (%d).", responseCode);
                    Log.e(TAG, msg);
                    firePaymentError(msg);
                    return;
                }

                Log.d(TAG, "Billing client connected.");
                fireReadyChanged();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing client disconnected.");
                // The callback carries no value; the listener learns the new state by calling
                // isReady.
                fireReadyChanged();
            }
        });
    }

    public boolean isReady() {
        return _client.isReady();
    }

    public void disconnect() {
        // endConnection is called only on a ready client, so disconnecting after a failed setup
        // does nothing.
        if (_client.isReady()) {
            _client.endConnection();
        }
    }

    /*
     * Interface
     *****************************************************************************************************************/

    public void restore() {
        if (!_client.isReady()) {
            throw new IllegalStateException("Client is not connected");
        }

        _client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                int responseCode = billingResult.getResponseCode();

                // A null record list is treated the same as a non-OK code; the message carries the
                // numeric response code in both cases.
                if (responseCode != BillingClient.BillingResponseCode.OK || purchaseHistoryRecordList == null) {
                    String msg = String.format(Locale.ENGLISH, "Cannot receive purchase history (%d).", responseCode);
                    Log.e(TAG, msg);
                    firePaymentError(msg);
                    return;
                }

                // The history records only gate this step and are not read. The synchronous
                // queryPurchases list is what gets acknowledged and reported, so restore reports
                // the items the client currently lists as owned.
                Purchase.PurchasesResult purchasesResult  = _client.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchaseList = purchasesResult.getPurchasesList();

                if (purchaseList == null) {
                    String msg = "Cannot receive purchases.";
                    Log.e(TAG, msg);
                    firePaymentError(msg);
                    return;
                }

                acknowledgeAndReloadPurchases(purchaseList);
            }
        });
    }

    public void buy(String sku) {
        if (!_client.isReady()) {
            throw new IllegalStateException("Client is not connected");
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);

        _client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails>skuDetailsList) {
                int responseCode = billingResult.getResponseCode();

                // A non-OK code, a null list and an empty list are all reported as errors, so
                // get(0) below always has an entry.
                if (responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.size() <= 0) {
                    String msg = String.format(Locale.ENGLISH, "Cannot receive products (%d).", responseCode);
                    Log.e(TAG, msg);
                    firePaymentError(msg);
                    return;
                }

                // Exactly one sku was requested, so the first entry is the product to buy.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();

                // The launch result is not checked here; the purchase outcome, success or failure,
                // arrives later in onPurchasesUpdated.
                _client.launchBillingFlow(_activity, flowParams);
            }
        });
    }

    /*
     * Implementation for PurchasesUpdatedListener
     *****************************************************************************************************************/

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();

        // Any non-OK code, a user cancellation included, takes this path and reaches the listener
        // as an error message.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchaseList == null) {
            String msg = String.format(Locale.ENGLISH, "Cannot update purchases (%d).", responseCode);
            Log.e(TAG, msg);
            firePaymentError(msg);
            return;
        }

        acknowledgeAndReloadPurchases(purchaseList);
    }

    /*
     * Private Methods
     *****************************************************************************************************************/

    private void acknowledgeAndReloadPurchases(List<Purchase> purchases) {
        // Only PURCHASED entries are kept, split by acknowledgement. For example, A acknowledged,
        // B pending and C unacknowledged give purchasesToReload [A] and unacknowledgedPurchases
        // [C].
        List<Purchase> unacknowledgedPurchases = new ArrayList<>();
        final List<Purchase> purchasesToReload = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            if (purchase.isAcknowledged()) {
                purchasesToReload.add(purchase);
            } else {
                unacknowledgedPurchases.add(purchase);
            }
        }

        // Exactly one new purchase is acknowledged first and reported only after that succeeds.
        // More than one throws, and zero reports the acknowledged ones right away.
        if (unacknowledgedPurchases.size() == 1) {
            final Purchase newPurchase = unacknowledgedPurchases.get(0);

            // Acknowledge this purchase.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(newPurchase.getPurchaseToken())
                            .build();

            _client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Purchase acknowledged: %s", newPurchase.getSku()));
                        // purchasesToReload is final so the callback can add to it; in the example
                        // above the listener receives the skus of [A, C].
                        purchasesToReload.add(newPurchase);
                        fireReloadPurchases(purchasesToReload);
                    } else {
                        String msg = String.format(Locale.ENGLISH, "Couldn't acknowledge purchase (%d).", responseCode);
                        Log.e(TAG, msg);
                        firePaymentError(msg);
                    }
                }
            });
        } else if (unacknowledgedPurchases.size() > 1) {
            // This throw happens inside a billing or purchases callback, not in the buy or restore
            // call that started it.
            throw new IllegalStateException("Acknowledge more than 1 purchase is not implemented.");
        } else {
            // With no PURCHASED entries this list is empty, and the listener receives an empty
            // array.
            fireReloadPurchases(purchasesToReload);
        }
    }

    private void fireReadyChanged() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onReadyChanged();
            }
        });
    }

    private void fireReloadPurchases(List<Purchase> purchaseList) {
        Log.d(TAG, String.format(Locale.ENGLISH, "Received products: %d", purchaseList.size()));
        // The array keeps the list's order, one sku per purchase; duplicates are not merged.
        final String[] skus = new String[purchaseList.size()];

        for (int index = 0; index < purchaseList.size(); ++index) {
            Purchase purchase = purchaseList.get(index);
            skus[index] = purchase.getSku();
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onPurchasesReloaded(skus);
            }
        });
    }

    private void firePaymentError(String msg) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final String errorMessage = msg;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onPaymentError(errorMessage);
            }
        });
    }

    /*
     * Declarations
     *****************************************************************************************************************/

    public interface PaymentManagerListener {
        void onReadyChanged();
        void onPurchasesReloaded(String[] purchasedSkus);
        void onPaymentError(String errorMessage);
    }

    /*
     * Statics
     *****************************************************************************************************************/

    static public boolean contains(String[] skus, String sku) {
        // Returns true on the first element equal to sku ignoring case, for example "Pro" in
        // ["pro"]; an empty array returns false.
        for (String i : skus) {
            if (i.equalsIgnoreCase(sku)) {
                return true;
            }
        }

        return false;
    }
}
