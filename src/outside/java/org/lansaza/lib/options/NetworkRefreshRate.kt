/*
 * Stores each data refresh interval, in minutes, in the constant name, and labels it as a
 * localized duration from now.
 */
package org.lansaza.lib.options

import android.content.Context
import java.util.Date
import org.lansaza.config.LocaleConfig
import org.lansaza.lib.utils.LabelProvider
import org.ocpsoft.prettytime.PrettyTime

/**
 * Data refresh frequency
 */
enum class NetworkRefreshRate : LabelProvider {
    M120,
    M60,
    M30,
    M240,
    M480;

    private val intValue: Int
        get() {
            // Drops the leading "M", so M120 gives 120.
            val str = toString().substring(1)
            return Integer.parseInt(str)
        }

    val refreshInMillis: Int
        get() {
            // Converts minutes to milliseconds: M120 gives 120 * 60000 = 7,200,000.
            return intValue * 60000
        }

    override fun label(context: Context): String {
        val current = Date()
        val next = Date(current.time + refreshInMillis)
        // Formats the gap from now to now plus the interval in the configured locale, falling back
        // to the constant name on any error.
        return try {
            PrettyTime()
                .setReference(current)
                .setLocale(LocaleConfig.getInstance(context).locale)
                .formatDuration(next)
        } catch (e: Exception) {
            toString()
        }

    }
}
