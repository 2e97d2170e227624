/*
 * Shows one dialog at launch, chosen by the suite version code reported by PackageHelper, and
 * closes the activity when that dialog is dismissed or the activity is paused. The dialog asks the
 * user to install the suite, asks them to update it, or shows plugin info and version. In that
 * last case a button disables this activity's own component.
 */
package org.lansaza.weather

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.lansaza.lib.extensions.newDialogBuilder
import org.lansaza.lib.utils.PackageHelper
import java.util.Locale

class MainActivity : AppCompatActivity(), DialogInterface.OnDismissListener {
    /**
     * Disables this activity's component while keeping the app process running.
     */
    private fun disableComponent() {
        val pkg = packageManager
        if (pkg == null) return
        pkg.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val versionCode: Int = PackageHelper.getSuiteVersionCode(this)
        // A version code of 0 means the suite is not installed; codes from 1 to 325 get the update
        // message instead.
        if (versionCode == 0) {
            newDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.weather_install_kwgt)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .show()
        } else if (versionCode < 326) {
            newDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.weather_update_kwgt)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .show()
        } else {
            // The shown version divides the code by 1,000,000 with integer division, then by 100.
            // For example, 123456789 gives 123, shown as v1.23.
            newDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(String.format(
                    Locale.US,
                    "%s\n\n%s\n\nVersion: v%.2f",
                    getString(R.string.weather_plugin_info),
                    getString(R.string.weather_disable_info),
                    PackageHelper.getVersionCode(this, packageName, true) / 1_000_000 / 100f
                ))
                .setPositiveButton(R.string.general_close, null)
                .setNegativeButton(R.string.general_disable) { _, _ ->
                    disableComponent()
                }
                .setOnDismissListener(this)
                .show()
        }
    }

    /**
     * Every dialog registers this listener, so dismissing it in any way, the disable button
     * included, ends the activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the activity also finishes it, not only dismissing the dialog.
        finish()
    }
}
