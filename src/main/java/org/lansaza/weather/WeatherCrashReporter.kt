package org.lansaza.weather

import android.content.Context
import org.lansaza.lib.crash.BaseCrashReporter

object WeatherCrashReporter: BaseCrashReporter() {
    override fun getCustomData(ctx: Context): MutableMap<String, String> {
        return SubscriptionStore.getInstance(ctx).getAll2().mapValues { it.value.toString() }.toMutableMap()
    }

    fun sendCrashReport(context: Context) {
        super.sendReport(context, true, false, false)
    }
}
