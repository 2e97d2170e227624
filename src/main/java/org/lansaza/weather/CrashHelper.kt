/*
 * A crash reporter whose extras are every SubscriptionStore entry, with each value turned into a
 * string; registerHandler starts the base helper with fixed flags.
 */
package org.lansaza.weather

import android.content.Context
import org.lansaza.lib.firebase.CrashlyticsHelper

object CrashHelper : CrashlyticsHelper() {

    override fun getExtras(context: Context): Map<String, String> {
        return hashMapOf<String, String>().also {
            SubscriptionStore.getInstance(context).getAll().forEach { entry -> it[entry.key] = entry.value.toString() }
        }
    }

    fun registerHandler(context: Context) {
        init(context, true, false)
    }

}
