/*
 * Decides, each time it resumes, whether a weather service is configured, and if not offers
 * subscription products and, where supported, API key entry. onResume checks the intent, then
 * connects billing and polls the subscription store on a computation thread. Back on the main
 * thread it either finishes with RESULT_OK or calls loadSubscriptionOptions, which waits for
 * billing, fetches product details and shows a radio dialog. That dialog leads to a purchase, the
 * API key dialog or a cancelled result. Intent extras set the theme, accent colour and explicit
 * flag; the two disposables hold the running chains so they can be replaced or stopped.
 */
package org.lansaza.weather

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.ProductDetails
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.apache.commons.lang3.StringUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.dialogs.RadioDialogView

private val TAG: String = KLog.tagFor(WeatherSettingsActivity::class.java)

abstract class WeatherSettingsActivity : AppCompatActivity(), DialogInterface.OnCancelListener {

    // Built on first use; onDestroy always touches it, so it is created there if nothing used it
    // before.
    private val billingManager: BillingManager by lazy {
        BillingManager(this)
    }

    protected abstract fun getServiceName(): String

    protected abstract fun getApiKey(): String?

    protected abstract fun supportsSubscription(): Boolean

    // Default rule: null and "" are rejected, while whitespace-only text is accepted.
    protected open fun isValidKey(apiKeyText: CharSequence?): Boolean {
        return !StringUtils.isEmpty(apiKeyText)
    }

    private var billingDisposable : Disposable?  = null

    private var resumeDisposable : Disposable? = null

    // When true, the next onCancel is swallowed once and the flag resets instead of finishing; the
    // API key dialog sets it before reopening the options.
    private var ignoreCancel = false

    // 0 means no header row is added to the options dialog.
    protected open fun getHeaderResId(): Int {
        return 0
    }

    // 0 when extras or the key are missing, in which case createDialogBuilder keeps the library's
    // button colours.
    private val accentColor: Int
        get() {
            intent?.extras?.let { extras ->
                return extras.getInt("org.lansaza.weather.extra.ACCENT_COLOR", 0)
            }
            return 0
        }

    private fun createDialogBuilder(): MaterialDialog.Builder {
        val builder = MaterialDialog.Builder(this)
        builder.cancelListener(this)
        builder.title(getServiceName())
        val accentColor = accentColor
        if (accentColor != 0) {
            builder.positiveColor(accentColor)
            builder.negativeColor(accentColor)
            builder.neutralColor(accentColor)
        }
        return builder
    }

    // Case-insensitive match of "DARK"; any other or missing value gives the light theme.
    private val isDarkTheme: Boolean
        get() {
            intent?.extras?.let { extras ->
                val mode = extras.getString("org.lansaza.weather.extra.THEME", "")
                return mode != null && mode.equals("DARK", ignoreCase = true)
            }
            return false
        }

    // When true, the options are shown even if the service is already configured.
    private val isExplicit: Boolean
        get() {
            intent?.extras?.let { extras ->
                return extras.getBoolean("org.lansaza.weather.extra.EXPLICIT", false)
            }
            return false
        }

    // && binds tighter than ||, so this is (key not flagged invalid, subscription supported and
    // key valid) or (restored and debug on). A valid stored key not flagged invalid gives true;
    // with no key, restored plus debug still gives true. True makes onResume finish with
    // RESULT_OK.
    private val isSettingsRequired: Boolean
        get() {
            val config = SubscriptionStore.getInstance(this)
            val apiKey = getApiKey();
            return (!config.isApiKeyInvalid()) && supportsSubscription() && isValidKey(apiKey) || config.isRestored && config.isDebugEnabled
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(if (isDarkTheme) R.style.AppTheme_Dark else R.style.AppTheme_Light)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.weather_empty_activity)
    }

    override fun onDestroy() {
        // Chains still running would otherwise show their dialogs on the finished activity.
        resumeDisposable?.dispose()
        billingDisposable?.dispose()
        billingManager.disconnect()
        super.onDestroy()
    }

    // The activity never outlives losing the foreground; the next launch runs the whole check
    // again.
    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun onResume() {
        super.onResume()

        val extras = intent.extras

        // Without extras or the SERVICE_NAME key the activity ends at once with RESULT_CANCELED.
        if (extras == null || !extras.containsKey("org.lansaza.weather.extra.SERVICE_NAME")) {
            finishWithResult(false)
            return
        }

        // Dispose a previous check that is still running
        resumeDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        // The result of ensureConnected is ignored; map only reads isSettingsRequired.
        resumeDisposable = Single.fromCallable(Callable { billingManager.ensureConnected() })
                .subscribeOn(Schedulers.computation())
                .map(Function<Boolean, Boolean> { _ ->
                    val config = SubscriptionStore.getInstance(this)
                    if (!isSettingsRequired) {
                        // Wait for the subscription state to be known
                        for (i in 0..20) {
                            if (config.isRestored) {
                                break
                            }
                            try {
                                Thread.sleep(150L)
                            } catch (e: InterruptedException) {
                            }
                        }
                    }
                    isSettingsRequired
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { isSetup ->
                    if (isExplicit || !isSetup) {
                        loadSubscriptionOptions()
                    } else {
                        finishWithResult(true)
                    }
                }, Consumer<Throwable> { throwable -> KLog.errorWithException(TAG, "Unable to get properties", throwable) })
    }

    // Shows either the already-subscribed dialog or the product list, the latter only after
    // billing has had up to 11 tries to connect.
    private fun loadSubscriptionOptions() {
        val config = SubscriptionStore.getInstance(this)

        // Lets check locally if the subscription is valid
        if (config.isRestored && config.isDebugEnabled) {
            showSubscribedDialog()
            return
        }

        // Initialize billing
        try {
            billingDisposable?.let {
                if (!it.isDisposed) it.dispose()
            }
            billingDisposable = Single
                    .just<Boolean>(true).subscribeOn(Schedulers.computation())
                    .map(Function<Boolean, Unit> { _ ->
                        // Wait for the billing client to connect
                        for (i in 0..10) {
                            if (billingManager.ensureConnected()) {
                                break
                            }
                            try {
                                Thread.sleep(100)
                            } catch (e: InterruptedException) {
                            }

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Unit> {
                        try {
                            billingManager.fetchSkuDetails { this.showSubscriptionDialog(it) }
                        } catch (e: Exception) {
                            showError(e.localizedMessage)
                        }

                    }, Consumer<Throwable> { throwable -> showError(throwable.localizedMessage) })
        } catch (e: Exception) {
            showError(e.localizedMessage)
        }

    }

    override fun onCancel(dialog: DialogInterface) {
        if (!ignoreCancel) {
            finish()
        } else {
            ignoreCancel = false
        }
    }

    // The greedy pattern removes everything from the first "(" to the last ")": "Monthly (Weather)
    // plan" becomes "Monthly  plan" before trim, and "A (x) B (y)" becomes "A". The price is the
    // first offer's first pricing phase, or "" when any part is missing.
    private fun showSubscriptionDialog(skuDetailsList: List<ProductDetails>) {
        val radioView = RadioDialogView(this)
                .setTitle(if (supportsSubscription()) R.string.message_option_api else R.string.message_option_subscribe)
        if (getHeaderResId() != 0) {
            radioView.newRow().setText(getHeaderResId()).add()
        }
        for (skuDetails in skuDetailsList) {
            var title = skuDetails.title
            val price = skuDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice ?: ""
            title = title.replace("\\(.*\\)".toRegex(), "").trim()
            radioView.addOption(price, title)
        }
        radioView.newRow().setSeparator().add()

        val builder = createDialogBuilder()
        builder.customView(radioView, false)
        builder.cancelable(true)
        builder.negativeText(android.R.string.cancel)
        builder.positiveText(R.string.action_subscribe)
        builder.onPositive { dialog, which -> startPurchase(radioView.selectedRadioButton) }
        builder.onNegative { dialog, which -> finishWithResult(false) }
        // The API key button and its dialog exist only for services that return true here.
        if (supportsSubscription()) {
            builder.neutralText(R.string.action_api_key)
            builder.onNeutral { dialog, which -> showApiKeyDialog() }
        }
        builder.build().show()
    }

    private fun showApiKeyDialog() {
        val config = SubscriptionStore.getInstance(this)
        val hint = getString(R.string.hint_api_key)
        val builder = createDialogBuilder()
        // The callback runs on every edit, enabling OK only while isValidKey accepts the text.
        builder.alwaysCallInputCallback()
        builder.input(hint, getApiKey(), object : MaterialDialog.InputCallback {
            override fun onInput(dialog: MaterialDialog, sequence: CharSequence?) {
                val actionButton = dialog.getActionButton(DialogAction.POSITIVE)
                actionButton.isEnabled = isValidKey(sequence)
            }
        })
        builder.positiveText(R.string.action_ok)
        builder.negativeText(R.string.action_cancel)
        builder.onAny(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                // Only OK with a valid key saves it, clears the invalid flag and finishes with
                // RESULT_OK. Cancel, or OK with invalid text, reopens the options with
                // ignoreCancel set.
                if (which == DialogAction.POSITIVE && dialog.getInputEditText() != null) {
                    if (isValidKey(dialog.getInputEditText()!!.text.toString())) {
                        config.setWuApiKey(dialog.getInputEditText()!!.text.toString())
                        config.setApiKeyInvalid(false)
                        finishWithResult(true)
                        return
                    }
                }
                ignoreCancel = true
                loadSubscriptionOptions()
            }
        })
        builder.show()

    }

    private fun showSubscribedDialog() {
        val builder = createDialogBuilder()
        builder.content(R.string.message_subscribed)
        builder.negativeText(R.string.action_ok)
        builder.show()
    }

    private fun startPurchase(selectedRadioButton: Int) {
        // Errors from the purchase flow are shown through the same error dialog.
        billingManager.launchPurchaseFlow(this, selectedRadioButton) { showError(it) }
    }

    private fun showError(errorText: String) {
        val builder = createDialogBuilder()
        builder.content(getString(R.string.message_billing_error) + " " + errorText)
        builder.negativeText(R.string.action_ok)
        builder.show()
    }

    private fun finishWithResult(success: Boolean) {
        // Returns the launching intent as the result data, so callers get their extras back.
        setResult(if (success) RESULT_OK else RESULT_CANCELED, intent)
        finish()
    }
}
