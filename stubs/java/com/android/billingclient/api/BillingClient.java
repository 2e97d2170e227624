// Stand-in for Play Billing, which is not served. A plain local client: the connection completes at
// once, every answer is delivered on the main thread, and it is unpaid: it has no purchases and every
// purchase flow ends with USER_CANCELED. Only a test's own call (givePurchaseForTest) gives it a
// purchase. Product details are made from the product ids asked for, with one plain price. A test may
// also make the billing service unavailable (setUnavailableForTest), as on a device without the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {
        }
    }

    /** The price every product of the stand-in has. */
    static final String PLAIN_PRICE = "1.99 USD";

    private static final String SUBS = "subs";

    // Purchases given by tests, kept for every client of the process.
    private static final List<TestPurchase> testPurchases = new ArrayList<>();
    private static final AtomicInteger tokenSerial = new AtomicInteger();
    private static volatile boolean unavailable;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    // ----- test hooks -----

    /**
     * Test hook: gives every client a purchase of the subscription {@code productId}. Its token is
     * {@code "valid.<productId>.<serial>"}, or {@code "expired.<productId>.<serial>"} when
     * {@code expired} is true, which is what the stand-in subscription backend answers from.
     *
     * @return the purchase token
     */
    public static String givePurchaseForTest(String productId, boolean expired) {
        String token = (expired ? "expired" : "valid") + "." + productId + "." + tokenSerial.incrementAndGet();
        synchronized (testPurchases) {
            testPurchases.add(new TestPurchase(productId, token));
        }
        return token;
    }

    /** Test hook: takes back every purchase given by {@link #givePurchaseForTest}. */
    public static void removePurchasesForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    /** Test hook: while true, connections fail with BILLING_UNAVAILABLE and the client stays disconnected. */
    public static void setUnavailableForTest(boolean value) {
        unavailable = value;
    }

    // ----- connection -----

    public void startConnection(BillingClientStateListener stateListener) {
        if (unavailable) {
            post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device")));
            return;
        }
        connectionState = ConnectionState.CONNECTED;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    // ----- queries -----

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!isReady()) {
            post(() -> responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SUBS.equals(params.getProductType())) {
            synchronized (testPurchases) {
                for (TestPurchase given : testPurchases) {
                    purchases.add(new Purchase(context.getPackageName(), given.productId, given.token, given.acknowledged));
                }
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!isReady()) {
            post(() -> responseListener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(detailsFor(product.getProductId(), product.getProductType()));
        }
        post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    private ProductDetails detailsFor(String productId, String productType) {
        List<ProductDetails.SubscriptionOfferDetails> offers = null;
        if (SUBS.equals(productType)) {
            ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                    Collections.singletonList(new ProductDetails.PricingPhase(PLAIN_PRICE)));
            offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(offerTokenFor(productId), phases));
        }
        return new ProductDetails(productId, productType, titleFor(productId), offers);
    }

    // "some_product_id" gives "Some product id (<package name>)".
    private String titleFor(String productId) {
        String words = productId.replace('_', ' ').trim();
        if (!words.isEmpty()) {
            words = words.substring(0, 1).toUpperCase(Locale.US) + words.substring(1);
        }
        return words + " (" + context.getPackageName() + ")";
    }

    private static String offerTokenFor(String productId) {
        return "offer." + productId;
    }

    // ----- purchase flow -----

    /**
     * Starts the purchase flow for a product offer. The flow starts (OK) and then ends unpaid: the
     * purchases listener is told USER_CANCELED with no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            ProductDetails product = item.getProductDetails();
            if (SUBS.equals(product.getProductType())
                    && !offerTokenFor(product.getProductId()).equals(item.getOfferToken())) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Offer token is not valid for " + product.getProductId());
            }
        }
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!isReady()) {
            post(() -> responseListener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        boolean found = false;
        synchronized (testPurchases) {
            for (TestPurchase given : testPurchases) {
                if (given.token.equals(params.getPurchaseToken())) {
                    given.acknowledged = true;
                    found = true;
                }
            }
        }
        BillingResult answer = found
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    // ----- helpers -----

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private static final class TestPurchase {
        final String productId;
        final String token;
        boolean acknowledged;

        TestPurchase(String productId, String token) {
            this.productId = productId;
            this.token = token;
        }
    }
}
