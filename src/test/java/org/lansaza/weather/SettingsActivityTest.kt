/*
 * Launches the provider settings activities and drives the material dialogs they show, against the
 * test BillingClient and a fresh SubscriptionStore from setUp. The cases cover the DarkSky product
 * choice and purchase start, the result code without a service name or with a stored Weather
 * Underground key, the rule for that key, the subscribed and billing-error dialogs, and a check
 * cut short by teardown. tearDown resets the RxJava scheduler hooks and each BillingClient test
 * switch used here, so one case doesn't leak into the next.
 */
package org.lansaza.weather

import android.app.Activity
import android.os.Looper
import com.afollestad.materialdialogs.DialogAction
import com.android.billingclient.api.BillingClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.dialogs.RadioDialogView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var store: SubscriptionStore

    @Before
    fun setUp() {
        // Each case starts from a fresh store, which the cases then read or preset.
        store = resetBilling()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        BillingClient.removePurchasesForTest()
        BillingClient.setUnavailableForTest(false)
    }

    @Test
    fun darkSkySettingsOfferTheBillingProductsAndStartThePurchase() {
        val activity = launch(DarkSkySettingsActivity::class.java)
        val dialog = materialDialog()
        assertEquals("DarkSky", dialog.titleView.text.toString())
        val options = dialog.customView as RadioDialogView
        // Both products are offered with their price from the test billing client, and the store
        // is already restored once the dialog shows.
        assertEquals(listOf("Kustom weather pro: 1.99 USD", "Kustom weather pro year: 1.99 USD"), options.options().map { it.text.toString() })
        assertTrue(store.isRestored)

        options.options()[1].performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The purchase flow isn't started at once, so the test waits for it. Choosing and
        // confirming neither flags the store nor finishes the activity.
        waitFor("the purchase flow") { purchaseStarted("kustom_weather_pro_year") }
        assertFalse(store.isDebugEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutServiceNameTheResultIsCanceledAndWhenSetUpItIsOk() {
        // With serviceName null, the activity finishes at once with RESULT_CANCELED.
        val canceled = launch(AccuWeatherSettingsActivity::class.java, serviceName = null)
        assertTrue(canceled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).resultCode)

        // A key stored beforehand lets the Weather Underground screen finish on its own with
        // RESULT_OK, after a delay that the test waits out.
        store.setWuApiKey("abcd1234EFGH5678")
        val ok = launch(WeatherUndergroundSettingsActivity::class.java)
        waitFor("the result") { ok.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
    }

    @Test
    fun weatherUndergroundKeyMustBeSixteenLettersOrDigits() {
        val activity = launch(WeatherUndergroundSettingsActivity::class.java)
        val options = materialDialog()
        // The neutral action of the options dialog opens the key entry dialog.
        options.getActionButton(DialogAction.NEUTRAL).performClick()
        val keyDialog = materialDialog(options)
        val ok = keyDialog.getActionButton(DialogAction.POSITIVE)

        // Fifteen characters leave OK disabled and sixteen enable it. OK then stores the key and
        // finishes with RESULT_OK.
        keyDialog.inputEditText!!.setText("abcd1234EFGH567")
        assertFalse(ok.isEnabled)
        keyDialog.inputEditText!!.setText("abcd1234EFGH5678")
        assertTrue(ok.isEnabled)
        ok.performClick()
        assertEquals("abcd1234EFGH5678", store.getWuApiKey())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun subscribedShowsTheSubscribedDialogAndUnavailableBillingTheErrorDialog() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        // The check runs before launch, so the store already holds the purchase and the subscribed
        // message shows.
        checkBilling()
        val subscribed = launch(AccuWeatherSettingsActivity::class.java, explicit = true)
        val first = materialDialog()
        assertEquals(subscribed.getString(R.string.message_subscribed), first.contentView!!.text.toString())

        resetBilling()
        // A fresh store with billing unavailable makes the DarkSky screen show the error message,
        // matched only by its start.
        BillingClient.setUnavailableForTest(true)
        val unavailable = launch(DarkSkySettingsActivity::class.java, explicit = true)
        val error = materialDialog(first)
        assertTrue(error.contentView!!.text.startsWith(unavailable.getString(R.string.message_billing_error)))
    }

    @Test
    fun leavingTheScreenStopsTheCheckStillRunning() {
        val background = TestScheduler()
        // Every computation-scheduler task goes to a TestScheduler, which runs nothing until
        // triggerActions.
        RxJavaPlugins.setComputationSchedulerHandler { background }
        store.setRestored(true); store.setDebugEnabled(true)
        // The activity is set up, paused, stopped and destroyed before the held work runs. Running
        // that work afterwards must show no dialog.
        build(AccuWeatherSettingsActivity::class.java, explicit = true).setup().pause().stop().destroy()
        background.triggerActions()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
