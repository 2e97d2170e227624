/*
 * Provides one shared DebugConfig built from a Context through SingletonHolder. Each flag reads
 * the setting for its key and is on only when that value is "true" in any letter case. The keys
 * are public constants in the companion.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.SingletonHolder

class DebugConfig private constructor(c: Context) : LocalConfigClient(c, true) {

    override fun clearCache() {}

    /**
     * A value such as "1" or "yes" reads as false, because only "true" in any letter case matches.
     */
    val isLowMemoryDebug: Boolean
        get() = getSetting(LOW_MEMORY_KEY).equals("true", ignoreCase = true)

    val isAlwaysIntro: Boolean
        get() = getSetting(ALWAYS_INTRO_KEY).equals("true", ignoreCase = true)

    val isAlwaysForeground: Boolean
        get() = getSetting(ALWAYS_FOREGROUND_KEY).equals("true", ignoreCase = true)

    val isAlwaysKgeocode: Boolean
        get() = getSetting(ALWAYS_KGEOCODE_KEY).equals("true", ignoreCase = true)

    companion object : SingletonHolder<DebugConfig, Context>(::DebugConfig) {
        const val LOW_MEMORY_KEY = "settings_debug_low_memory"
        const val ALWAYS_INTRO_KEY = "settings_debug_always_intro"
        const val ALWAYS_FOREGROUND_KEY = "settings_always_foreground"
        const val ALWAYS_KGEOCODE_KEY = "settings_debug_always_kgeocode"
    }
}
