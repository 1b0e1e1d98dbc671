// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String _purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams _params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            _params._purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return _params;
        }
    }
}
