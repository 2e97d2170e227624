package org.lansaza.weather

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import b.a.a.c_2
import b.a.a.l
import c.b.b.b_2
import c.b.d.d_2
import c.b.d.e_2
import c.b.f_2
import com.android.billingclient.api.SkuDetails
import java.util.concurrent.Callable
import org.lansaza.lib.KLog
import org.lansaza.lib.dialogs.CustomDialogView

private val TAG: String = KLog.makeLogTag(WeatherSettingsActivity::class.java)

abstract class WeatherSettingsActivity : AppCompatActivity(), DialogInterface.OnCancelListener {

    private val weatherSubscriptionClient: WeatherSubscriptionClient by lazy {
        WeatherSubscriptionClient(this)
    }

    protected abstract fun getServiceName(): String

    protected abstract fun getApiKey(): String?

    protected abstract fun supportsSubscription(): Boolean

    protected open fun isValidKey(apiKeyText: CharSequence?): Boolean {
        return !h.a.a.a.b_2.a(apiKeyText)
    }

    private var billingDisposable : b_2?  = null

    private var resumeDisposable : b_2? = null

    // Set just before the options dialog is reopened from the key dialog, so the cancel that
    // follows does not finish the activity. It is cleared again on first use.
    private var ignoreCancel = false

    protected open fun getHeaderResId(): Int {
        return 0
    }

    // A value of 0 means no accent was passed, and the dialog colors are left at their defaults.
    private val accentColor: Int
        get() {
            intent?.extras?.let { extras ->
                return extras.getInt("org.lansaza.weather.extra.ACCENT_COLOR", 0)
            }
            return 0
        }

    private fun createDialogBuilder(): l.a_2 {
        val builder = l.a_2(this)
        builder.a(this)
        builder.e(getServiceName())
        val accentColor = accentColor
        if (accentColor != 0) {
            builder.f(accentColor)
            builder.d(accentColor)
            builder.b(accentColor)
        }
        return builder
    }

    private val isDarkTheme: Boolean
        get() {
            intent?.extras?.let { extras ->
                val mode = extras.getString("org.lansaza.weather.extra.THEME", "")
                return mode != null && mode.equals("DARK", ignoreCase = true)
            }
            return false
        }

    private val isExplicit: Boolean
        get() {
            intent?.extras?.let { extras ->
                return extras.getBoolean("org.lansaza.weather.extra.EXPLICIT", false)
            }
            return false
        }

    private val isSettingsRequired: Boolean
        get() {
            val config = WeatherConfig.getInstance(this)
            val apiKey = getApiKey();
            // Because && binds tighter than ||, this reads as (key not flagged invalid AND
            // subscriptions supported AND valid key) OR (subscription checked AND valid).
            return (!config.isApiKeyInvalid()) && supportsSubscription() && isValidKey(apiKey) || config.isSubscriptionChecked() && config.isSubscriptionValid()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to the window.
        setTheme(if (isDarkTheme) R.style.AppTheme_Dark else R.style.AppTheme_Light)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.weather_empty_activity)
    }

    override fun onDestroy() {
        weatherSubscriptionClient.disconnect()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Any pause ends the activity, and no result is set on this path.
        finish()
    }

    override fun onResume() {
        super.onResume()

        val intent = intent
        val extras = intent.extras

        // Without the service name extra, the activity ends at once with RESULT_CANCELED.
        if (extras == null || !extras.containsKey("org.lansaza.weather.extra.SERVICE_NAME")) {
            finishWithResult(false)
            return
        }

        // Dispose a previous check that is still running
        resumeDisposable?.let {
            (if (it.e()) { null } else { it }) ?.f()
        }
        // Connecting and polling can block, so they happen inside this chain instead of directly
        // in onResume.
        resumeDisposable = f_2.a(Callable { weatherSubscriptionClient.ensureConnected() })
                .b(c.b.h.b_2.a())
                .a(e_2<Boolean, Boolean> { _ ->
                    val config = WeatherConfig.getInstance(this)
                    // The wait only happens while settings look unneeded, which gives a pending
                    // subscription check time to finish. It tries 21 times (0..20) at 150 ms each,
                    // about 3.15 s at most.
                    if (!isSettingsRequired) {
                        // Wait for the subscription state to be known
                        for (i in 0..20) {
                            if (config.isSubscriptionChecked()) {
                                break
                            }
                            try {
                                Thread.sleep(150L)
                            } catch (e: InterruptedException) {
                            }
                        }
                    }
                    // This is evaluated again after the wait, so a check that finished during the
                    // wait is taken into account.
                    isSettingsRequired
                })
                .a(c.b.a.b.b_2.a())
                .a(d_2<Boolean> { isSetup ->
                    if (isExplicit || !isSetup) {
                        // Options are shown when the user opened this screen on purpose or setup
                        // is incomplete. Otherwise the activity finishes with RESULT_OK.
                        loadSubscriptionOptions()
                    } else {
                        finishWithResult(true)
                    }
                }, d_2<Throwable> { throwable -> KLog.e(TAG, "Unable to get properties", throwable) })
    }

    private fun loadSubscriptionOptions() {
        val config = WeatherConfig.getInstance(this)

        // Lets check locally if the subscription is valid
        if (config.isSubscriptionChecked() && config.isSubscriptionValid()) {
            showSubscribedDialog()
            return
        }

        // Initialize billing
        try {
            // A billing chain that is still running is disposed before a new one starts.
            billingDisposable?.let {
                (if (it.e()) { null } else { it }) ?. f()
            }
            billingDisposable = f_2
                    .a<Boolean>(true).b(c.b.h.b_2.a())
                    .a(e_2<Boolean, Unit> { _ ->
                        // Wait for the billing client to connect
                        for (i in 0..10) {
                            // It tries 11 times (0..10) at 100 ms each, about 1.1 s. The SKU query
                            // runs even if the client never reports connected.
                            if (weatherSubscriptionClient.ensureConnected()) {
                                break
                            }
                            try {
                                Thread.sleep(100)
                            } catch (e: InterruptedException) {
                            }

                        }
                    })
                    .a(c.b.a.b.b_2.a())
                    .a(d_2<Unit> {
                        try {
                            weatherSubscriptionClient.querySkuDetails { this.showSubscriptionDialog(it) }
                        } catch (e1: Exception) {
                            showError(e1.localizedMessage)
                        }

                    }, d_2<Throwable> { throwable -> showError(throwable.localizedMessage) })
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

    private fun showSubscriptionDialog(skuDetailsList: List<SkuDetails>) {
        val radioView = CustomDialogView(this)
                .withMessage(if (supportsSubscription()) R.string.message_option_api else R.string.message_option_subscribe)
        if (getHeaderResId() != 0) {
            radioView.newRow().setText(getHeaderResId()).add()
        }
        for (skuDetails in skuDetailsList) {
            var title = skuDetails.title
            val price = skuDetails.price
            // The regex is greedy, so everything from the first "(" to the last ")" is dropped.
            // For example, "Plan (a) x (b)" becomes "Plan".
            title = title.replace("\\(.*\\)".toRegex(), "").trim()
            // Options follow the order of the list, and the index of the selected option is what
            // startPurchase receives.
            radioView.addOption(price, title)
        }
        radioView.newRow().setSeparator().add()

        val builder = createDialogBuilder()
        builder.a(radioView, false)
        builder.a(true)
        builder.c(android.R.string.cancel)
        builder.g(R.string.action_subscribe)
        builder.d { dialog, which -> startPurchase(radioView.selectedRadioButton) }
        builder.b { dialog, which -> finishWithResult(false) }
        if (supportsSubscription()) {
            builder.e(R.string.action_api_key)
            builder.b { dialog, which -> showApiKeyDialog() }
        }
        builder.b().show()
    }

    private fun showApiKeyDialog() {
        val config = WeatherConfig.getInstance(this)
        val hint = getString(R.string.hint_api_key)
        val builder = createDialogBuilder()
        builder.a()
        builder.a(hint, getApiKey(), object : l.d_2 {
            override fun a(d: l, sequence: CharSequence?) {
                val actionButton = d.a(c_2.POSITIVE)
                // The positive button is enabled only while the typed text passes isValidKey.
                actionButton.isEnabled = isValidKey(sequence)
            }
        })
        builder.g(R.string.action_ok)
        builder.c(R.string.action_cancel)
        builder.a(object : l.j {
            override fun a(d: l, w: c_2) {
                if (w == c_2.POSITIVE && d.d() != null) {
                    if (isValidKey(d.d()!!.text.toString())) {
                        config.setApiKey(d.d()!!.text.toString())
                        config.setApiKeyInvalid(false)
                        finishWithResult(true)
                        return
                    }
                }
                // Any outcome other than a valid key goes back to the options. The cancel from
                // this dialog is then ignored once instead of finishing the activity.
                ignoreCancel = true
                loadSubscriptionOptions()
            }
        })
        builder.d()

    }

    private fun showSubscribedDialog() {
        val builder = createDialogBuilder()
        builder.a(R.string.message_subscribed)
        builder.c(R.string.action_ok)
        builder.d()
    }

    private fun startPurchase(selectedRadioButton: Int) {
        weatherSubscriptionClient.launchPurchase(this, selectedRadioButton)
    }

    private fun showError(errorText: String) {
        val builder = createDialogBuilder()
        builder.a(getString(R.string.message_billing_error) + " " + errorText)
        builder.c(R.string.action_ok)
        builder.d()
    }

    private fun finishWithResult(success: Boolean) {
        // The launching intent is handed back as the result data.
        setResult(if (success) RESULT_OK else RESULT_CANCELED, intent)
        finish()
    }
}
