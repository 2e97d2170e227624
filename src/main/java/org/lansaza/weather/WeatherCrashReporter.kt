/*
 * A Crashlytics helper singleton that adds every stored subscription preference, converted to
 * text, as crash extras; registerHandler calls the parent init with fixed flags.
 */
package org.lansaza.weather

import android.content.Context
import org.lansaza.lib.firebase.CrashlyticsHelper

object WeatherCrashReporter: CrashlyticsHelper() {
    override fun getExtras(context: Context): MutableMap<String, String> {
        return SubscriptionStore.getInstance(context).getAll().mapValues { it.value.toString() }.toMutableMap()
    }

    fun registerHandler(context: Context) {
        super.init(context, true, false)
    }
}
