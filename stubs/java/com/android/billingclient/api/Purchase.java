// Stand-in for Play Billing, which is not served: a purchase. The stand-in BillingClient only has
// purchases that a test gave it (BillingClient.givePurchaseForTest); it never makes one itself.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    private final String packageName;
    private final String productId;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String packageName, String productId, String purchaseToken, boolean acknowledged) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * This stub always returns PURCHASED, while the library's Purchase reports the state Play
     * gave, so a pending purchase gives PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The purchase as JSON: packageName, productId, purchaseToken, acknowledged. */
    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseToken", purchaseToken)
                    .put("acknowledged", acknowledged)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
