package org.lansaza.weather

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionSettingsActivityTest {

    private lateinit var store: SubscriptionStore

    @Before
    fun setUp() {
        store = resetBilling()
    }

    @After
    fun tearDown() = BillingClient.removePurchasesForTest()

    @Test
    fun unpaidRestoreOffersTheProductsAndStartsThePurchase() {
        val activity = launch(SubscriptionSettingsActivity::class.java)
        val dialog = alertDialog()
        val options = dialog.radioView()!!
        assertEquals(listOf("Kustom weather pro: 1.99 USD", "Kustom weather pro year: 1.99 USD"), options.options().map { it.text.toString() })
        assertTrue(store.isRestored)

        options.options()[1].performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the purchase flow") { purchaseStarted("kustom_weather_pro_year") }
        assertFalse(store.isRestored)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun subscribedFinishesOkOrWhenExplicitIsValidatedByTheBackend() {
        stubApi().use {
            BillingClient.givePurchaseForTest("kustom_weather_pro", false)
            checkBilling()
            val ok = launch(SubscriptionSettingsActivity::class.java)
            waitFor("the result") { ok.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)

            val validated = launch(SubscriptionSettingsActivity::class.java, explicit = true)
            val first = alertDialog()
            assertEquals(validated.getString(R.string.sub_dialog_uservalidated), first.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertNull(first.radioView())

            BillingClient.removePurchasesForTest()
            BillingClient.givePurchaseForTest("kustom_weather_pro", true)
            checkBilling()
            launch(SubscriptionSettingsActivity::class.java, explicit = true)
            assertEquals(2, alertDialog(first).radioView()!!.options().size)
        }
    }
}
