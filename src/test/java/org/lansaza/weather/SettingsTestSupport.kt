package org.lansaza.weather

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import org.lansaza.lib.dialogs.RadioDialogView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The seed of the payload: the environment's when set there (the code reads it first), else the test's own. */
internal val TEST_DES_SEED: String = System.getenv("SERVICE_DES_SEED") ?: "billing-test-seed"

/** Unpaid billing that connects, no cached product details, no finished check, no key, and the test's own seed. */
internal fun resetBilling(): SubscriptionStore {
    System.setProperty("SERVICE_DES_SEED", TEST_DES_SEED)
    BillingClient.removePurchasesForTest()
    BillingClient.setUnavailableForTest(false)
    BillingManager.skuDetails = null
    ShadowLog.clear()
    return SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).apply {
        setDebugEnabled(false); setRestored(false); setWuApiKey(""); setApiKeyInvalid(false)
    }
}

/** The billing check done as the host starts it, by binding the plug-in service; returns the service. */
internal fun checkBilling(): KustomWeatherPluginService =
    Robolectric.buildService(KustomWeatherPluginService::class.java).create().get().also { shadowOf(Looper.getMainLooper()).idle() }

/** Runs the main looper until [done] holds (background chains post to it), for at most 15 s. */
internal fun <T> waitFor(what: String, done: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** The screen launched as the host launches it, with the extras the code reads. */
internal fun <A : Activity> launch(cls: Class<A>, serviceName: String? = "ds", explicit: Boolean = false): A =
    build(cls, serviceName, explicit).setup().get()

internal fun <A : Activity> build(cls: Class<A>, serviceName: String? = "ds", explicit: Boolean = false): ActivityController<A> {
    val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("org.lansaza.weather.extra.THEME", "DARK")
        .putExtra("org.lansaza.weather.extra.ACCENT_COLOR", 0xFF2196F3.toInt()).putExtra("org.lansaza.weather.extra.EXPLICIT", explicit)
    serviceName?.let { intent.putExtra("org.lansaza.weather.extra.SERVICE_NAME", it) }
    return Robolectric.buildActivity(cls, intent)
}

/** The newest dialog once it is a showing material dialog other than [previous]. */
internal fun materialDialog(previous: Any? = null): MaterialDialog =
    waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it !== previous && it.isShowing } }

/** The newest dialog once it is a showing alert dialog other than [previous]. */
internal fun alertDialog(previous: Any? = null): AlertDialog =
    waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== previous && it.isShowing } }

/** The options view an alert dialog holds, if any. */
internal fun AlertDialog.radioView() =
    findViewById<ViewGroup>(androidx.appcompat.R.id.custom)?.getChildAt(0) as? RadioDialogView

internal fun RadioDialogView.options() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<RadioButton>()

/** True once the code logged that it launched the purchase flow for [productId]. */
internal fun purchaseStarted(productId: String) = ShadowLog.getLogs().any { it.msg.startsWith("Purchasing $productId:") }
