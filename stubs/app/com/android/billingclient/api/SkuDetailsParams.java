// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> _skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return _skus;
    }

    public static class Builder {
        private final SkuDetailsParams _params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            _params._skus = skus;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return _params;
        }
    }
}
