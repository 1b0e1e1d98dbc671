// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String _sku;
    private final String _token;
    private boolean _acknowledged;

    Purchase(String sku, String token) {
        _sku = sku;
        _token = token;
    }

    void acknowledge() {
        _acknowledged = true;
    }

    /**
     * Always PURCHASED in this stub; in Play Billing a purchase can also be pending or of
     * unspecified state.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return _acknowledged;
    }

    public String getPurchaseToken() {
        return _token;
    }

    public String getSku() {
        return _sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> _purchases;

        PurchasesResult(List<Purchase> purchases) {
            _purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return _purchases;
        }
    }
}
