package org.lansaza.example

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.weather.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start, run under Robolectric as Android would run it: the app starts and its launcher
 * screen opens; what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        launcher()
        settingsAndPlugin()
        weatherRequests()
    }

    private fun launcher() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("== Launcher screen")
        println("title:   " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        println("message: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
        println("buttons: " + listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.visibility == android.view.View.VISIBLE }?.text })
    }
}
