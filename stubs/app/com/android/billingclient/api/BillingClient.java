// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and answers on the main thread, as the store's service does. Nothing is ever
 * bought through it: the purchase flow ends as if the user cancelled. Only a test's own call to
 * setOwnedForTest puts owned purchases into it.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> _owned = new ArrayList<>();

    private final PurchasesUpdatedListener _listener;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    /**
     * For tests only: the in-app products the user owns, each unacknowledged. No skus empties it.
     */
    public static void setOwnedForTest(String... skus) {
        synchronized (_owned) {
            _owned.clear();
            for (String sku : skus) {
                _owned.add(new Purchase(sku, "token-" + sku));
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _ready = true;
                // Setup always succeeds on the next main-looper turn in this stub; the real client
                // binds to the Play Store's billing service and can report an error or a
                // disconnect.
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return _ready;
    }

    public void endConnection() {
        _ready = false;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : owned()) {
            records.add(new PurchaseHistoryRecord());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(owned());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Each entry is an empty SkuDetails, and the skuType is ignored; the real service
            // returns the product's price and title.
            details.add(new SkuDetails());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // No purchase screen appears in this stub: the listener always gets USER_CANCELED
                // with null purchases, unlike the real flow, which opens the store's purchase
                // dialog.
                _listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static List<Purchase> owned() {
        synchronized (_owned) {
            return new ArrayList<>(_owned);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }
}
