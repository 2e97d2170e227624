/*
 * Launches MainActivity under different host installs and checks the AlertDialog it shows. Without
 * the package org.lansaza.widget, it asks to install the host. At version code 325000000 it asks
 * for an update, and at 326000000 it shows plugin info ending in the version. Pausing finishes the
 * activity, and the negative button disables MainActivity's component and finishes. installHost
 * registers the host with Robolectric's package manager, so it must run before the launch it
 * affects.
 */
package org.lansaza.weather

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherWithoutHostAppShowsInstallMessageAndPauseFinishes() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Idling lets the dialog that is posted during start-up appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && !activity.isFinishing)
        assertEquals(activity.getString(R.string.weather_install_kwgt),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The install message alone leaves the activity running; only the pause finishes it.
        controller.pause()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hostTooOldAsksForAnUpdateAndACurrentOneOffersDisable() {
        // 325_000_000 is refused and 326_000_000 accepted, so the required version lies between
        // them.
        installHost(325_000_000)
        val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = alertDialog()
        assertEquals(old.getString(R.string.weather_update_kwgt), first.findViewById<TextView>(android.R.id.message)!!.text.toString())

        installHost(326_000_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The earlier dialog is passed in to tell the new one apart from the update request.
        val dialog = alertDialog(first)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.startsWith(activity.getString(R.string.weather_plugin_info)))
        // The message is passed as the failure text, so a mismatch shows the whole string.
        assertTrue(message.toString(), message.endsWith("Version: v1.00"))
        // The negative button takes the disable path, and idling runs its posted work before the
        // component state is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            activity.packageManager.getComponentEnabledSetting(ComponentName(activity, MainActivity::class.java)))
        assertTrue(activity.isFinishing)
    }

    private fun installHost(versionCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.lansaza.widget"
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = "org.lansaza.widget" }
        })
    }
}
