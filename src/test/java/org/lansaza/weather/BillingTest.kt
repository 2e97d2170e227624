/*
 * Runs checkBilling against the test BillingClient and reads the outcome from the
 * SubscriptionStore that resetBilling returns. A first check with no purchases marks the store
 * restored with an empty cached list. After a purchase is given, one check sets isDebugEnabled,
 * and a further check caches the purchase JSON with acknowledged set.
 */
package org.lansaza.weather

import com.android.billingclient.api.BillingClient
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    /**
     * Purchases given for a test are removed afterwards, so they don't carry into the next one.
     */
    @After
    fun tearDown() = BillingClient.removePurchasesForTest()

    @Test
    fun checkFindsUnpaidThenAGivenPurchaseSubscribesAndIsAcknowledged() {
        val store = resetBilling()
        checkBilling()
        assertTrue(store.isRestored)
        assertFalse(store.isDebugEnabled)
        assertEquals(0, store.cachedSubscriptions!!.size())

        // The purchase is given unacknowledged (false), so an acknowledged flag in the cache shows
        // that the checks acknowledged it.
        val token = BillingClient.givePurchaseForTest("kustom_weather_pro_year", false)
        checkBilling()
        assertTrue(store.isDebugEnabled)
        checkBilling()
        // Each cached entry is a JSON string, so it is parsed again to reach its fields.
        val purchase = JsonParser.parseString(store.cachedSubscriptions!![0].asString).asJsonObject
        assertEquals(token, purchase["purchaseToken"].asString)
        assertTrue(purchase["acknowledged"].asBoolean)
    }
}
