package org.lansaza.weather

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.lansaza.lib.extensions.dialogBuilder
import org.lansaza.lib.utils.AppUtils
import java.util.Locale

class MainActivity : AppCompatActivity(), DialogInterface.OnDismissListener {
    private fun disableComponent() {
        val pkg = getPackageManager()
        if (getPackageManager() == null) return
        pkg.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val versionCode: Int = AppUtils.getVersionCode(this)
        if (versionCode == 0) {
            dialogBuilder(this)
                .title(R.string.app_name)
                .messageRes(R.string.weather_install_kwgt)
                .positiveButton(android.R.string.ok, null)
                .forActivity(this)
                .show()
        } else if (versionCode < 326) {
            dialogBuilder(this)
                .title(R.string.app_name)
                .messageRes(R.string.weather_update_kwgt)
                .positiveButton(android.R.string.ok, null)
                .forActivity(this)
                .show()
        } else {
            dialogBuilder(this)
                .title(R.string.app_name)
                .message(String.format(
                    Locale.US,
                    "%s\n\n%s\n\nVersion: v%.2f",
                    getString(R.string.weather_plugin_info),
                    getString(R.string.weather_disable_info),
                    AppUtils.getPackageVersion(this, packageName, true) / 1_000_000 / 100f
                ))
                .positiveButton(R.string.general_close, null)
                .negativeButton(R.string.general_disable) { di, i ->
                    disableComponent()
                }
                .forActivity(this)
                .show()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        finish()
    }

    override fun onPause() {
        super.onPause()
        finish()
    }
}
