/*
 * Binds the plugin service that checkBilling returns through its AIDL Stub and calls it as a host
 * would. X0 returns the cached purchases as a JSON array encrypted with DesCrypt under
 * TEST_DES_SEED. L0 leads to a new billing check once the store is marked not restored. Decrypting
 * before and after a purchase is given shows the empty list and then the purchase token.
 */
package org.lansaza.weather

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.gson.JsonParser
import crypto.DesCrypt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.api.weather.IKustomWeatherPluginService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginServiceTest {

    @After
    fun tearDown() = BillingClient.removePurchasesForTest()

    @Test
    fun hostRefreshesThroughBillingAndGetsTheCachedPurchasesEncrypted() {
        val store = resetBilling()
        val plugin = IKustomWeatherPluginService.Stub.asInterface(
            checkBilling().onBind(Intent("org.lansaza.api.weather.IKustomWeatherPluginService")))
        assertEquals("[]", DesCrypt.decrypt(TEST_DES_SEED, plugin.X0()))

        val token = BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        // The store is marked not restored before L0, so the refresh that follows picks up the new
        // purchase.
        store.setRestored(false)
        plugin.L0()
        // Idling the main looper lets the work started by L0 finish before the store is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isDebugEnabled)
        val payload = JsonParser.parseString(DesCrypt.decrypt(TEST_DES_SEED, plugin.X0())).asJsonArray
        // Each array element is itself a JSON string, so it is parsed a second time to reach
        // purchaseToken.
        assertEquals(token, JsonParser.parseString(payload[0].asString).asJsonObject["purchaseToken"].asString)
    }
}
