package org.lansaza.example

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import crypto.DesCrypt
import org.lansaza.api.weather.IKustomWeatherPluginService
import org.lansaza.weather.AccuWeatherSettingsActivity
import org.lansaza.weather.DarkSkySettingsActivity
import org.lansaza.weather.KustomWeatherPluginService
import org.lansaza.weather.SubscriptionSettingsActivity
import org.lansaza.weather.WeatherUndergroundSettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The seed this example shares with the plug-in for its payload: the environment's when set there (the plug-in reads it first). */
private val EXAMPLE_DES_SEED = System.getenv("SERVICE_DES_SEED") ?: "example-host-seed"

/**
 * The host's part for the settings screens and the plug-in service: each screen is launched with the
 * extras the code reads and what it shows (or its result) is printed; the plug-in service is bound
 * and both of its calls are made, and the payload is decrypted with the shared seed.
 */
fun settingsAndPlugin() {
    System.setProperty("SERVICE_DES_SEED", EXAMPLE_DES_SEED)
    ShadowDialog.getLatestDialog()?.let { seen.add(it) }

    println("== DarkSky settings without SERVICE_NAME")
    println("result:  " + resultOf(launch(DarkSkySettingsActivity::class.java, null, false)))

    println("== DarkSky settings")
    launch(DarkSkySettingsActivity::class.java, "darksky", false)
    val darkSky = printDialog()
    click(darkSky as MaterialDialog, DialogAction.POSITIVE)
    println("purchase: " + waitFor { purchasesStarted().getOrNull(0) })

    println("== AccuWeather settings (explicit)")
    launch(AccuWeatherSettingsActivity::class.java, "accuweather", true)
    printDialog()

    println("== Weather Underground settings")
    val wu = launch(WeatherUndergroundSettingsActivity::class.java, "wunderground", false)
    val options = printDialog() as MaterialDialog
    click(options, DialogAction.NEUTRAL)
    val keyDialog = printDialog() as MaterialDialog
    println("input hint: " + keyDialog.inputEditText?.hint)
    keyDialog.inputEditText?.setText("abcd1234EFGH5678")
    click(keyDialog, DialogAction.POSITIVE)
    println("result:  " + resultOf(wu))

    println("== Subscription settings (explicit)")
    launch(SubscriptionSettingsActivity::class.java, "darksky", true)
    val subscription = printDialog() as AlertDialog
    subscription.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    println("purchase: " + waitFor { purchasesStarted().getOrNull(1) })

    println("== Plug-in service")
    val intent = Intent("org.lansaza.api.weather.IKustomWeatherPluginService")
    val service = Robolectric.buildService(KustomWeatherPluginService::class.java, intent).create().get()
    idle()
    val plugin = IKustomWeatherPluginService.Stub.asInterface(service.onBind(intent))
    plugin.L0()
    idle()
    println("L0():    done")
    val payload = plugin.X0()
    println("X0():    $payload")
    println("decrypted with the seed: " + DesCrypt.decrypt(EXAMPLE_DES_SEED, payload))
}

private fun <A : Activity> launch(cls: Class<A>, serviceName: String?, explicit: Boolean): A {
    val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        .putExtra("org.lansaza.weather.extra.THEME", "DARK")
        .putExtra("org.lansaza.weather.extra.ACCENT_COLOR", 0xFF2196F3.toInt())
        .putExtra("org.lansaza.weather.extra.EXPLICIT", explicit)
    serviceName?.let { intent.putExtra("org.lansaza.weather.extra.SERVICE_NAME", it) }
    return Robolectric.buildActivity(cls, intent).setup().get()
}

private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper (the screens' background work posts to it) until [value] gives something. */
private fun <T> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "Nothing came back in time" }
        Thread.sleep(10)
    }
}

private fun resultOf(activity: Activity): String {
    waitFor { activity.isFinishing.takeIf { it } }
    return when (shadowOf(activity).resultCode) {
        Activity.RESULT_OK -> "RESULT_OK"
        Activity.RESULT_CANCELED -> "RESULT_CANCELED"
        else -> shadowOf(activity).resultCode.toString()
    }
}

/** The dialogs shown before, which printDialog skips. */
private val seen = mutableSetOf<Dialog>()

/** Waits for a new dialog, prints its title, texts, options and buttons, and returns it. */
private fun printDialog(): Dialog {
    val dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it !in seen && it.isShowing } }
    seen.add(dialog)
    val title = when (dialog) {
        is MaterialDialog -> dialog.titleView?.text
        else -> dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
    }
    println("title:   $title")
    val buttons = when (dialog) {
        is MaterialDialog -> DialogAction.values().map { dialog.getActionButton(it) }
        else -> listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).map { (dialog as AlertDialog).getButton(it) }
    }.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
    val texts = visibleTexts(dialog.window!!.decorView).filter { it !in buttons && it.text.isNotEmpty() && it.text != title }
    texts.forEach { println((if (it is RadioButton) "option:  " else "text:    ") + it.text) }
    println("buttons: " + buttons.map { it.text })
    return dialog
}

private fun visibleTexts(view: View): List<TextView> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** What the code logged each time it launched a purchase flow, in order. */
private fun purchasesStarted() = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("Purchasing") }

private fun click(dialog: MaterialDialog, action: DialogAction) {
    dialog.getActionButton(action).performClick()
    idle()
}
