// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

public class BillingResult {
    private final int _responseCode;

    BillingResult(int responseCode) {
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }
}
