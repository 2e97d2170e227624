package org.lansaza.lib.utils

import android.content.Context
import org.lansaza.lib.firebase.CrashlyticsHelper

/**
 * Where library code sends the errors it catches and goes on from: a crash helper with no extras,
 * never initialised, so each error is logged (and so reaches the crash log) without a report.
 */
object ErrorReporter {

    @JvmStatic
    val crashlyticsHelper: CrashlyticsHelper = object : CrashlyticsHelper() {
        override fun getExtras(context: Context): Map<String, String> = emptyMap()
    }
}
