/*
 * Connects to Google Play Billing, works out which subscription the user holds and starts
 * subscription purchases. Building the object creates a BillingClient and starts connecting. When
 * setup finishes, onBillingSetupFinished queries owned subscriptions and, if the shared skuDetails
 * list is empty, fetches product details. Results from onPurchasesUpdated and from
 * queryPurchasesAsync both pass through handlePurchases, which writes the subscribed flag to
 * SubscriptionStore and acknowledges new purchases. Callers use ensureConnected or
 * queryActiveSubscriptions to reconnect after a drop, and disconnect to end the connection.
 */
package org.lansaza.weather

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.JsonArray
import java.io.IOException
import java.net.ConnectException
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.extensions.toast

/**
 * Acts as both the connection listener and the purchase listener of the BillingClient it owns, so
 * every billing callback arrives on this instance.
 */
class WeatherSubscriptionClient(
    private val context: Context
) : BillingClientStateListener, PurchasesUpdatedListener {

    companion object {

        /**
         * Shared by every instance. It is written only after a successful fetch. fetchSkuDetails
         * reads it as a fallback when the client is not ready, and onBillingSetupFinished reads it
         * to skip a refetch.
         */
        var skuDetails: List<ProductDetails>? = null

        private fun handleSkuDetailsResponse(
            offerIndex: Int,
            onError: (message: String) -> Unit,
            client: WeatherSubscriptionClient,
            activity: Activity,
            billingResult: BillingResult,
            skuDetailsList: List<ProductDetails>
        ) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // offerIndex picks a product by its position in the returned list; an index
                // outside the list yields null.
                val sku = skuDetailsList.getOrNull(offerIndex)

                if (sku != null) {
                    // Only the first offer of the chosen product is used, so with offerIndex 1 the
                    // token comes from the second product's first offer.
                    val offerToken = sku.subscriptionOfferDetails
                        ?.firstOrNull()
                        ?.offerToken

                    if (offerToken != null) {
                        KLog.info(client.TAG, "Purchasing ${sku.productId}:$offerToken")

                        // Opening the purchase screen is posted to the activity's UI thread,
                        // because this runs inside the product-details callback.
                        activity.runOnUiThread {
                            launchBillingFlow(
                                client,
                                activity,
                                sku,
                                offerToken,
                                onError
                            )
                        }
                    } else {
                        onError("No offer token")
                    }
                }
            } else {
                onError(billingResult.toString())
            }
        }

        private fun launchBillingFlow(
            client: WeatherSubscriptionClient,
            activity: Activity,
            sku: ProductDetails,
            offerToken: String,
            onError: (message: String) -> Unit
        ) {
            // Only a failure to open the flow is reported here; the purchase outcome arrives later
            // in onPurchasesUpdated.
            val result = client.billingClient.launchBillingFlow(
                activity, BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(sku)
                                .setOfferToken(offerToken)
                                .build()
                        )
                    )
                    .build()
            )

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                onError(result.toString())
            }
        }

        private fun onPurchaseAcknowledged(
            client: WeatherSubscriptionClient,
            result: BillingResult
        ) {
            KLog.info(client.TAG, "Purchase ack: ${result.responseCode}")
        }

        private fun onSkuDetailsFetched(
            callback: ((List<ProductDetails>) -> Unit)?,
            client: WeatherSubscriptionClient,
            result: BillingResult,
            skuDetailsList: List<ProductDetails>
        ) {
            // On a failed fetch, skuDetails stays unchanged and the callback is not invoked.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                KLog.warning(
                    client.TAG,
                    "Unable to fetch details: ${result.debugMessage}"
                )
                throw ConnectException(result.responseCode.toString())
            }

            // The cache is replaced before the callback runs, so the callback and later readers
            // see the same list.
            skuDetails = skuDetailsList
            callback?.invoke(skuDetailsList)
        }
    }

    /**
     * Declared as var because ensureConnected swaps in a new client when this one is disconnected
     * or closed.
     */
    private var billingClient: BillingClient = createBillingClient()

    init {
        // Connecting starts during construction, so onBillingSetupFinished can fire soon after the
        // object is built.
        billingClient.startConnection(this)
    }

    /**
     * Builds on the application context, registers this instance for purchase updates and allows
     * pending purchases, which handlePurchases treats separately.
     */
    private fun createBillingClient(): BillingClient = BillingClient
        .newBuilder(context.applicationContext)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    private fun handlePurchases(purchases: MutableList<Purchase>?, fullList: Boolean) {
        val config = SubscriptionStore.getInstance(context)

        // Only the first purchase that contains a product accepted by isSku counts; all other
        // purchases are ignored.
        val sub = purchases?.firstOrNull {
            it.products.any { sub -> config.isSku(sub) }
        }

        if (sub != null) {
            KLog.info(
                TAG,
                "Purchase ${sub.products}: ${sub.purchaseState}"
            )

            // Purchase states other than PURCHASED and PENDING change nothing.
            when (sub.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    updateSubscriptionState(true)

                    // Purchases that are already acknowledged skip the call, and the acknowledge
                    // result is only logged.
                    if (!sub.isAcknowledged) {
                        billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(sub.purchaseToken)
                                .build()
                        ) {
                            onPurchaseAcknowledged(
                                this,
                                it
                            )
                        }
                    }
                }

                // fullList is true for a full query result and false for an update from
                // onPurchasesUpdated, so a pending update alone never clears the flag.
                Purchase.PurchaseState.PENDING -> if (fullList) {
                    updateSubscriptionState(false)
                }
            }

        } else if (fullList) {
            // When a full query has no matching purchase, the flag is cleared; an update without
            // one leaves the flag as it is.
            updateSubscriptionState(false)
        }
    }

    private fun queryInAppProducts(force: Boolean = false) {
        val config = SubscriptionStore.getInstance(context)
        val queryPurchaseParams = QueryPurchasesParams
            .newBuilder()
            .setProductType("subs")
            .build()

        // The query is skipped when the store is already restored, unless force is set;
        // queryActiveSubscriptions is the only caller that does not force it.
        if (!config.isRestored || force) {
            billingClient.queryPurchasesAsync(queryPurchaseParams) { result, purchases ->
                StringBuilder()
                    .append("Result ")
                    .append(result)
                    .append(": purchases: ")
                    .append(purchases.joinToString(",") { it.products.toString() })

                // 0 is BillingResponseCode.OK.
                if (result.responseCode == 0) {
                    val cfg = SubscriptionStore.getInstance(
                        context
                    )
                    // The raw JSON of every returned purchase is cached, not only the matching
                    // one, and it is stored before handlePurchases sets the flag. An empty result
                    // stores an empty array and then clears the flag.
                    val arr = JsonArray()
                    purchases.forEach {
                        arr.add(it.originalJson)
                    }
                    KLog.info(
                        TAG,
                        "Got ${purchases.size}/${arr.size()} purchases: ${
                            purchases.joinToString(",") {
                                it.products.joinToString(",")
                            }
                        }"
                    )
                    cfg.cachedSubscriptions = arr
                    handlePurchases(purchases, true)
                } else {
                    KLog.warning(
                        TAG,
                        "Unable to query purchases: $result"
                    )
                }
            }
        }
    }

    private fun updateSubscriptionState(value: Boolean) {
        val config = SubscriptionStore.getInstance(context)
        // Compares with the stored value so the success toast shows only on a change from false to
        // true; the new value is written in every case.
        val changed = config.isDebugEnabled != value

        if (changed && value) {
            context.toast(resId = R.string.message_subscribe_success)
        }

        config.setDebugEnabled(value)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        StringBuilder()
            .append("Purchases updated ")
            .append(billingResult.responseCode)
            .append(' ')
            .append(billingResult.debugMessage)

        // 0 is OK and 7 is ITEM_ALREADY_OWNED, which triggers a forced full query. Other codes,
        // such as a user cancel, are ignored.
        when (responseCode) {
            0 -> handlePurchases(purchases, false)
            7 -> queryInAppProducts(true)
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        StringBuilder()
            .append("Billing setup finished ")
            .append(result.debugMessage)

        if (result.responseCode == 0) {
            // Runs after each successful connection, including reconnections started by
            // ensureConnected, and always forces a fresh purchase query.
            queryInAppProducts(true)

            if (skuDetails == null) {
                // Catches the exception that fetchSkuDetails throws when the client is not ready
                // and no cached details exist.
                try {
                    fetchSkuDetails()
                } catch (e: Exception) {
                    KLog.warning(
                        TAG,
                        "Unable to query SKU details: ${e.message}"
                    )
                }
            }
        } else {
            KLog.warning(TAG, "Unable to query SKU details: ${result.debugMessage}")
        }
    }

    override fun onBillingServiceDisconnected() {
        // Reconnection is done on the next ensureConnected() call
    }

    /**
     * Starts a new connection when the client is disconnected or closed.
     * Returns true only when the client is already connected.
     */
    fun ensureConnected(): Boolean {
        // For example, DISCONNECTED creates a new client, starts connecting and returns false;
        // CONNECTING returns false and does nothing; CONNECTED returns true.
        if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED ||
            billingClient.connectionState == BillingClient.ConnectionState.CLOSED
        ) {
            try {
                KLog.info(TAG, "Connecting to billing client")
                billingClient = createBillingClient()
                billingClient.startConnection(this)
            } catch (e: Exception) {
                KLog.errorWithException(TAG, "Cant connect to billing client", e)
                // The exception is reported silently, and the method still returns false.
                CrashHelper.handleSilentException(context, e)
            }
            return false
        }

        return billingClient.connectionState == BillingClient.ConnectionState.CONNECTED
    }

    fun disconnect() {
        try {
            KLog.info(TAG, "Disconnecting from billing client")
            // An IllegalArgumentException from endConnection is swallowed; any other exception
            // propagates to the caller.
            billingClient.endConnection()
        } catch (e: IllegalArgumentException) {
            // Ignored
        }
    }

    fun launchPurchaseFlow(activity: Activity, offerIndex: Int, onError: (message: String) -> Unit) {
        // Product details are queried fresh for each purchase rather than taken from skuDetails,
        // so offerIndex refers to this new list.
        val params = SubscriptionStore.getProductParams()

        billingClient.queryProductDetailsAsync(params) { billingResult, skuDetailsList ->
            handleSkuDetailsResponse(
                offerIndex,
                onError,
                this,
                activity,
                billingResult,
                skuDetailsList
            )
        }
    }

    fun queryActiveSubscriptions() {
        KLog.info(TAG, "Querying subscriptions")
        // If this starts a reconnect, onBillingSetupFinished later runs a forced query; the
        // unforced query below is skipped when the store is already restored.
        ensureConnected()
        queryInAppProducts(false)
    }

    @Throws(IOException::class)
    fun fetchSkuDetails(callback: ((List<ProductDetails>) -> Unit)? = null) {
        // Three cases: a ready client fetches asynchronously and refreshes the cache; a client
        // that is not ready but has cached details invokes the callback at once with the cache; a
        // client that is not ready with no cache throws ConnectException with message -1.
        if (billingClient.isReady) {
            val params = SubscriptionStore.getProductParams()

            billingClient.queryProductDetailsAsync(params) { billingResult, skuDetailsList ->
                onSkuDetailsFetched(
                    callback,
                    this,
                    billingResult,
                    skuDetailsList
                )
            }
        } else if (skuDetails != null) {
            KLog.warning(
                TAG,
                "Unable to connect to billing service, using cached details"
            )
            callback?.invoke(skuDetails!!)
        } else {
            throw ConnectException("-1")
        }
    }
}
