package org.lansaza.lib.utils

import android.content.Context
import org.lansaza.lib.firebase.CrashlyticsHelper

/**
 * Where library code sends the errors it catches and goes on from. The app may put here the crash
 * helper it initialised, so reports follow its settings and carry its extras; until then a helper
 * with no extras of its own takes them (logged, and reported once that helper is initialised).
 */
object ErrorReporter {

    @JvmStatic
    var crashlyticsHelper: CrashlyticsHelper = object : CrashlyticsHelper() {
        override fun getExtras(context: Context): Map<String, String> = emptyMap()
    }
}
