/*
 * Keeps a premium flag in step with the user's subscriptions through a Play Billing client.
 * Construction builds the client and starts connecting. Once setup succeeds, it queries owned
 * subscriptions and caches product details in a companion field shared by all instances. Results
 * from the purchase flow and from subscription queries both pass through handlePurchases, which
 * sets the flag and acknowledges new purchases. The flag is kept in SubscriptionStore's debug
 * setting, so it outlives this object.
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
 * Registers itself as both the connection listener and the purchase listener, so every client
 * callback arrives in this class.
 */
class BillingManager(private val context: Context) : BillingClientStateListener, PurchasesUpdatedListener {

    private var billingClient: BillingClient

    init {
        this.billingClient = createBillingClient()
        billingClient.startConnection(this)
    }

    private fun createBillingClient(): BillingClient {
        return BillingClient
            .newBuilder(context.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * A successful update only applies the delivered purchases and never clears the flag.
     * ITEM_ALREADY_OWNED instead forces a full subscription query. Other codes, such as a user
     * cancel, are ignored.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handlePurchases(purchases, false)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                queryActiveSubscriptions(true)
            }
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            queryActiveSubscriptions(true)
            // The details are fetched once per process because skuDetails lives in the companion
            // object. A client that is not ready makes fetchSkuDetails throw, and the catch turns
            // that into a warning.
            if (skuDetails == null) {
                try {
                    fetchSkuDetails()
                } catch (e: Exception) {
                    KLog.warning(TAG, "Unable to query SKU details: ${e.message}")
                }
            }
        } else {
            KLog.warning(TAG, "Unable to query SKU details: ${result.debugMessage}")

        }
    }

    /**
     * Nothing reconnects here, so the client stays disconnected until ensureConnected rebuilds it.
     */
    override fun onBillingServiceDisconnected() {
    }

    // Rebuilds a disconnected or closed client; only an already established connection reports true
    fun ensureConnected(): Boolean {
        if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED ||
            billingClient.connectionState == BillingClient.ConnectionState.CLOSED
        ) {
            try {
                KLog.info(TAG, "Connecting to billing client")
                billingClient = createBillingClient()
                billingClient.startConnection(this)
            } catch (e: Exception) {
                KLog.warningWithException(TAG, "Cant connect to billing client", e)
                CrashHelper.handleSilentException(context, e)
            }
            // This is false even when the restart succeeds, because startConnection completes
            // asynchronously. States such as CONNECTING fall through below and also give false.
            return false
        }
        return billingClient.connectionState == BillingClient.ConnectionState.CONNECTED
    }

    fun disconnect() {
        try {
            KLog.info(TAG, "Disconnecting from billing client")
            billingClient.endConnection()
        } catch (e: IllegalArgumentException) {
            // Do nothing
        }
    }

    fun launchPurchaseFlow(activity: Activity, offerIndex: Int, onError: (String)->Unit) {
        billingClient.queryProductDetailsAsync(SubscriptionStore.getProductParams()) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // An offerIndex outside the returned list gives null, so no flow launches and
                // onError is not called.
                skuDetailsList.getOrNull(offerIndex)?.let { skuDetails ->
                    val offerToken = skuDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                    if (offerToken == null) {
                        onError("No offer token")
                        return@queryProductDetailsAsync
                    }
                    KLog.info(TAG, "Purchasing ${skuDetails.productId}:$offerToken")
                    // The query callback is not guaranteed to run on the main thread, so the
                    // billing UI is launched on the activity's UI thread.
                    activity.runOnUiThread {
                        val launchResult = billingClient.launchBillingFlow(
                            activity,
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                    listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(skuDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                                    )
                                )
                                .build()
                        )
                        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            onError(launchResult.toString())
                        }
                    }

                }

            } else {
                onError(result.toString())
            }
        }
    }

    fun refreshSubscriptions() {
        KLog.info(TAG, "Querying subscriptions")
        // The connection result is ignored, and the unforced query runs only while the store is
        // not yet restored.
        ensureConnected()
        queryActiveSubscriptions()
    }

    /**
     * fullList means the list holds every owned subscription, so a missing match clears the flag.
     * For example, an empty query result sets isPremium false, while an empty purchase update
     * leaves it unchanged.
     */
    private fun handlePurchases(purchases: List<Purchase>?, fullList: Boolean) {
        val store = SubscriptionStore.getInstance(context)
        // Takes the first purchase that contains any product the store recognises as its SKU. Any
        // later matching purchases are ignored.
        val purchase = purchases?.find { sku ->
            sku.products.find { h -> store.isSku(h) } != null
        }
        when {
            purchase != null -> {
                KLog.info(TAG, "Purchase ${purchase.products}: ${purchase.purchaseState}")
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        this.isPremium = true
                        if (!purchase.isAcknowledged) {
                            // Play Billing expects purchases to be acknowledged. The result is
                            // only logged, so a failed acknowledgement is attempted again the next
                            // time this purchase is handled while still unacknowledged.
                            billingClient.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()) { result ->
                                KLog.info(TAG, "Purchase ack: ${result.responseCode}")
                            }
                        }
                    }
                    // A pending purchase revokes premium only during a full query. Other states
                    // change nothing.
                    Purchase.PurchaseState.PENDING -> {
                        if (fullList) {
                            this.isPremium = false
                        }
                    }
                }
            }
            fullList -> {
                this.isPremium = false
            }
        }
    }

    private fun queryActiveSubscriptions(force: Boolean = false) {

        val store = SubscriptionStore.getInstance(context)
        val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()

        // Once the store reports restored, the query is skipped unless forced. Setup and
        // ITEM_ALREADY_OWNED both force it.
        if (!store.isRestored || force) {
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val array = JsonArray()
                    purchases.forEach { array.add(it.originalJson) }
                    KLog.info(TAG, "Got ${purchases.size}/${array.size()} purchases: ${purchases.joinToString(",") { it.products.joinToString(",")}}")
                    // The raw JSON of every returned subscription is cached in the store before
                    // the flag is recomputed.
                    store.cachedSubscriptions = array
                    handlePurchases(purchases, true)
                } else {
                    KLog.warning(TAG, "Unable to query purchases: $result")
                }
            }
        }
    }

    @Throws(IOException::class)
    fun fetchSkuDetails(callback: ((List<ProductDetails>) -> Unit)? = null) {
        // A ready client queries fresh details and overwrites the shared cache. A failed query
        // never invokes the callback.
        if (billingClient.isReady) {
            billingClient.queryProductDetailsAsync(SubscriptionStore.getProductParams()) { result, skuDetailsList ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetails = skuDetailsList
                    callback?.invoke(skuDetailsList)
                } else {
                    KLog.warning(TAG, "Unable to fetch details: ${result.debugMessage}")
                    context.toast("Unable to connect: ${result.responseCode}")
                }
            }
        } else if (skuDetails == null) {
            // Thrown when the client is not ready and there is nothing cached to fall back on.
            throw ConnectException("-1")
        } else {
            KLog.warning(TAG, "Unable to connect to billing service, using cached details")
            // With a cache, the callback runs synchronously with possibly stale details.
            callback?.invoke(skuDetails!!)
        }
    }

    /**
     * Backed entirely by the store's debug flag. The setter writes every time but shows the toast
     * only on a change from false to true.
     */
    private var isPremium: Boolean
        get() = SubscriptionStore.getInstance(context).isDebugEnabled
        set(value) {
            SubscriptionStore.getInstance(context).let {
                if (it.isDebugEnabled != value && value) {
                    context.toast(resId = R.string.billing_status_activated)
                }
                it.setDebugEnabled(value)
            }
        }

    companion object {
        /**
         * Shared across all BillingManager instances and written only by a successful
         * fetchSkuDetails query.
         */
        var skuDetails: List<ProductDetails>? = null
    }
}
