/*
 * A billing screen made only of dialogs, driven by intent extras for service name, accent color,
 * theme and an explicit flag. onResume connects BillingManager on a computation thread and waits
 * with RestoreWaiter. On the main thread it then either finishes with a result or calls
 * checkSubscription. checkSubscription validates cached subscriptions or retries the billing
 * connection, then queryProducts shows a product choice that leads to startPurchaseFlow. Each of
 * the two Rx chains is held in its own Disposable field, and the previous chain is disposed before
 * it is replaced. The outcome returns to the caller through setResult on the launching intent.
 */
package org.lansaza.weather

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.lansaza.lib.KLog
import org.lansaza.lib.dialogs.RadioDialogView
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.extensions.newDialogBuilder
import org.lansaza.lib.extensions.toast

class SubscriptionSettingsActivity : AppCompatActivity(), DialogInterface.OnCancelListener {

    /**
     * Created on first use; because onDestroy calls disconnect on it, it is created there if
     * nothing touched it before.
     */
    private val billingHelper by lazy { BillingManager(this) }
    private var ignoreNextCancel: Boolean = false
    private var serviceName: String? = null
    private var resumeDisposable: Disposable? = null
    private var checkDisposable: Disposable? = null

    /**
     * Read from the ACCENT_COLOR extra, or 0 when the extra is absent; 0 makes
     * showWithButtonColors leave the button colors alone.
     */
    private val accentColor: Int
        get() = if (intent?.extras?.containsKey("org.lansaza.weather.extra.ACCENT_COLOR") == true) intent?.extras?.getInt("org.lansaza.weather.extra.ACCENT_COLOR") ?: 0 else 0


    /**
     * Hands back the launching intent with RESULT_OK for true and RESULT_CANCELED for false, then
     * finishes.
     */
    private fun finishActivity(result: Boolean) {
        setResult(if (result) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
        this@SubscriptionSettingsActivity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the layout inflates with it; the THEME
        // extra picks dark or light.
        setTheme(if (isDarkTheme) R.style.SODarkTheme else R.style.SOLightTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_settings)
    }

    /**
     * Every dialog from createDialogBuilder reports here. Cancelling one finishes the activity,
     * unless ignoreNextCancel is set, in which case that single cancel is swallowed and the flag
     * is cleared.
     */
    override fun onCancel(dialog: DialogInterface) {
        if (!ignoreNextCancel) {
            finish()
        } else {
            ignoreNextCancel = false
        }
    }

    override fun onDestroy() {
        billingHelper.disconnect()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The SERVICE_NAME extra wins. Without it, a name kept from an earlier resume is reused,
        // and if there is none the activity is asked to finish cancelled.
        if (intent.extras?.containsKey("org.lansaza.weather.extra.SERVICE_NAME") == true) {
            this.serviceName = intent.extras?.getString("org.lansaza.weather.extra.SERVICE_NAME")
        } else {
            if (this.serviceName.isNullOrBlank()) {
                toast("Invalid service")
                finishActivity(false)
            }
        }
        val store = SubscriptionStore.getInstance(this)
        // Disposes a restore wait left from an earlier resume so it cannot deliver a result after
        // this one starts.
        resumeDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // ensureConnected and the RestoreWaiter poll both block a computation thread. The Boolean
        // that reaches the main thread is the store's isDebugEnabled value, named restored here.
        resumeDisposable = Single.fromCallable {
            this.billingHelper.ensureConnected()
        }.subscribeOn(Schedulers.computation())
                .map(RestoreWaiter(store))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ restored ->
                    if (this.explicit || !restored) {
                        // Taken when the EXPLICIT extra is true or the flag came back false, so
                        // the user sees the subscription flow.
                        checkSubscription()
                    } else {
                        if (!restored) {
                            toast("Unable to restore subscription")
                        }
                        // Reached only when not explicit and the flag is true, so the activity
                        // finishes with RESULT_OK.
                        finishActivity(restored)
                    }
                },
                        { error: Throwable ->
                            toast("Unable to restore subscription: $error")
                            // Failures from connecting or from waiting land here, and the activity
                            // finishes cancelled.
                            KLog.warningWithException(TAG, "Unable to get properties", error)
                            finishActivity(false)
                        })
    }

    override fun onPause() {
        super.onPause()
        // Any pause finishes the activity instead of leaving it in the back stack.
        this.finish()
    }

    private fun checkSubscription() {
        KLog.info(TAG, "Showing settings dialog")
        val store = SubscriptionStore.getInstance(this)
        val cachedSubs = store.cachedSubscriptions ?: JsonArray()
        // Cached entries are checked only once the store is restored, its debug value matches and
        // at least one entry exists; otherwise the product list is shown after a connection
        // attempt.
        if (store.isRestored && store.isDebugEnabled && cachedSubs.size() > 0) {
            checkDisposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            checkDisposable = Single.just(cachedSubs)
                .subscribeOn(Schedulers.computation())
                .map {
                    // Each cached element is a JSON string parsed into an object and validated.
                    // One valid entry makes the result true, and a parse failure goes to the error
                    // handler.
                    it.any { sub -> WeatherApi.validateSubscription(this@SubscriptionSettingsActivity, JsonParser.parseString(sub.asString).asJsonObject) }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { valid ->
                            // If it's already subscribed
                            if (valid) {
                                // A valid subscription already exists, so an information dialog
                                // replaces the product list.
                                buildUnavailableDialog()
                            } else {
                                // Show the subscription dialog
                                queryProducts()
                            }
                        },
                        { error: Throwable ->
                            showErrorDialog(error.localizedMessage)
                        })
        } else {
            // The try catches only failures while building the chain; errors inside it reach the
            // subscribe error callback.
            try {
                checkDisposable?.let {
                    if (!it.isDisposed) {
                        it.dispose()
                    }
                }
                checkDisposable = Single.just(true)
                        .subscribeOn(Schedulers.computation())
                        .map {
                            // Makes up to 11 attempts 100 ms apart, about 1.1 s of sleeping. The
                            // loop's outcome is not passed on, so queryProducts runs whether or
                            // not a connection was made.
                            for (i in 0..10) {
                                if (billingHelper.ensureConnected()) {
                                    break
                                }
                                try {
                                    Thread.sleep(100)
                                } catch (ex: InterruptedException) {
                                }

                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { _ ->
                                    // Show the subscription dialog
                                    queryProducts()
                                },
                                { error: Throwable ->
                                    showErrorDialog(error.localizedMessage)
                                })
            } catch (ex: Exception) {
                showErrorDialog(ex.localizedMessage)
            }

        }
    }

    private fun queryProducts() {
        try {
            // The callback is moved onto the UI thread before any dialog is built from the product
            // list.
            billingHelper.fetchSkuDetails { skuDetails -> runOnUiThread { showSubscribeDialog(skuDetails) } }
        } catch (ex: Exception) {
            showErrorDialog(ex.localizedMessage)
        }

    }

    /**
     * Uses the first offer's first pricing phase. If any step is null, for example a product with
     * no subscriptionOfferDetails, the result is an empty string.
     */
    private fun getFormattedPrice(skuDetails: ProductDetails) = skuDetails.subscriptionOfferDetails
            ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            ?: ""

    private fun showSubscribeDialog(skuDetails: List<ProductDetails>) {
        KLog.info(TAG, "Showing subscribe dialog")
        val view = RadioDialogView(this).setTitle(R.string.configure_sub)
        if (getDialogAccent() != 0) {
            view.style().accentColor(getDialogAccent()).commit()
        }

        skuDetails.forEach {
            // The title has every parenthesised part removed and is trimmed, so "Pro (Weather)"
            // becomes "Pro". Options are added in the same order as skuDetails.
            view.addOption(getFormattedPrice(it), it.title.replace("\\(.*\\)".toRegex(), "").trim())
        }
        view.style().defaultStyle().commit()
        createDialogBuilder()
                .setView(view)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finishActivity(false)
                }
                .setPositiveButton(R.string.btn_select) { dialog, _ ->
                    dialog.dismiss()
                    // The selected radio value is passed on as the offer index for BillingManager.
                    startPurchaseFlow(view.selectedRadioButton)
                }
                .showWithButtonColors()
    }

    private fun buildUnavailableDialog() {
        createDialogBuilder()
                .setMessage(R.string.sub_dialog_uservalidated)
                .setNegativeButton(R.string.btn_ok, null)
                .showWithButtonColors()
    }

    private fun showErrorDialog(details: String?) {
        createDialogBuilder()
                .setMessage(getString(R.string.stor_unavail) + " " + (details ?: "unknown"))
                .setNegativeButton(R.string.btn_ok, null)
                .showWithButtonColors()
    }

    private fun AlertDialog.Builder.showWithButtonColors() {
        val dialog = this.show()
        // A zero accent leaves the dialog's default button colors in place.
        if (this@SubscriptionSettingsActivity.accentColor == 0) return

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(this@SubscriptionSettingsActivity.accentColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(this@SubscriptionSettingsActivity.accentColor)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(this@SubscriptionSettingsActivity.accentColor)
    }

    private fun startPurchaseFlow(index: Int) {

        KLog.info(TAG, "Starting subscription flow for offer $index")
        val store = SubscriptionStore.getInstance(this)
        // The restored flag is cleared before the purchase starts, so isRestored reads false until
        // something sets it again.
        store.setRestored(false)
        // The callback receives only an error text; it logs and toasts that text and finishes
        // cancelled.
        billingHelper.launchPurchaseFlow(this, index) { error: String ->
            KLog.warning(TAG, "Unable to start flow: $error")
            toast("Subscription response: $error")
            finishActivity(false)
        }

    }

    @ColorInt
    protected fun getDialogAccent() = 0

    private fun createDialogBuilder(): AlertDialog.Builder {
        // Every dialog shares this title and uses this activity as its cancel listener, which ties
        // cancelling to onCancel.
        return newDialogBuilder()
                .setOnCancelListener(this)
                .setTitle(R.string.sub_dialog_title)
    }

    /**
     * False when the EXPLICIT extra is missing.
     */
    private val explicit: Boolean
        get() = intent?.extras?.getBoolean("org.lansaza.weather.extra.EXPLICIT") ?: false

    /**
     * Compares the THEME extra to "DARK" ignoring case, so "dark" gives true and a missing extra
     * gives false.
     */
    private val isDarkTheme: Boolean
        get() = intent?.extras?.getString("org.lansaza.weather.extra.THEME", "")?.equals("DARK", true) ?: false
}
