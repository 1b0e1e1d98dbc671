// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: a store the user has paid nothing to.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
