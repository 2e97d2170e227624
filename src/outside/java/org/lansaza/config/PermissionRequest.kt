/*
 * Wraps a group of runtime permissions that share one request code. hasPermissions checks that
 * every one is granted, and request either asks the system for the whole group or, when none can
 * still be asked, runs a fallback that by default opens the app's details screen in system
 * settings.
 */
package org.lansaza.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.me
import org.lansaza.lib.extensions.startActivitySafe

class PermissionRequest(
    private val requestId: Int,
    private val permissionIds: Array<String>,
    @param:StringRes val nameResId: Int,
    @param:StringRes val rationaleResId: Int
) {
    private fun shouldShowRationale(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        // A single permission that is not permanently denied, or needs a rationale, is enough to
        // return true: it can still be asked for.
        return permissionIds.any { permissionId ->
            !PermissionHelper.isPermanentlyDenied(activity, permissionId) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionId)
        }
    }

    private fun openSettings(context: Context) {
        var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivitySafe(intent)
    }

    fun hasPermissions(context: Context): Boolean {
        // An empty permission list counts as granted, since all is true on no elements; the same
        // empty list makes shouldShowRationale false, so request would go straight to the
        // fallback.
        return permissionIds.all { permissionId ->
            ContextCompat.checkSelfPermission(context, permissionId) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun request(activity: Activity, onAlwaysDenied: () -> Unit = { openSettings(activity) }) {
        KLog.d(me, "Requesting permission: %s", this)
        if (shouldShowRationale(activity)) {
            ActivityCompat.requestPermissions(
                activity,
                permissionIds,
                requestId
            )
            // Each permission is passed to PermissionHelper.markRequested once the prompt is
            // launched; shouldShowRationale consults the same helper through isPermanentlyDenied
            // on the next call.
            permissionIds.forEach { per ->
                PermissionHelper.markRequested(activity, per)
            }
        } else {
            onAlwaysDenied()
        }
    }

    override fun toString(): String {
        return permissionIds.joinToString(", ")
    }
}
