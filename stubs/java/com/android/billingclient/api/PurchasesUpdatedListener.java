// Stand-in for Play Billing, which is not served: told when a purchase flow ends or purchases change.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
