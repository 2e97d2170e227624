package org.lansaza.weather

import android.content.Context
import org.lansaza.lib.firebase.CrashlyticsHelper

object WeatherCrashReporter: CrashlyticsHelper() {
    override fun getExtras(ctx: Context): MutableMap<String, String> {
        return SubscriptionStore.getInstance(ctx).getAll2().mapValues { it.value.toString() }.toMutableMap()
    }

    fun sendCrashReport(context: Context) {
        super.init(context, true, false)
    }
}
