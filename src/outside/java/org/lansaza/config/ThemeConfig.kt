/*
 * Resolves the app theme from the stored setting for one shared instance. SYSTEM maps to DARK or
 * LIGHT from the current night-mode configuration, and DEFAULT or an unknown name maps to
 * ThemeDefaults.defaultTheme. The result is cached until clearCache or a skipCache call.
 */
package org.lansaza.config

import android.content.Context
import android.content.res.Configuration
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.options.Theme
import org.lansaza.lib.utils.SingletonHolder

class ThemeConfig private constructor(c: Context) : LocalConfigClient(c, localDriver = true) {

    companion object : SingletonHolder<ThemeConfig, Context>(::ThemeConfig) {

        const val THEME_KEY = "settings_theme"

        fun isNightMode(context: Context): Boolean {
            // Any missing link in the resources chain yields null, which compares unequal and
            // reports day mode.
            val currentNightMode =
                context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }
    }

    private var theme: Theme? = null

    private fun resolveSystemTheme(): Theme =
        if(isNightMode(context)) {
            Theme.DARK
        } else {
            Theme.LIGHT
        }

    override fun clearCache() {
        theme = null
    }

    fun getTheme(skipCache: Boolean = false): Theme {
        // The cache holds the resolved theme rather than SYSTEM, so a later night-mode change
        // shows only after skipCache or clearCache.
        if (theme == null || skipCache) {
            theme = try {
                val themeStr = ThemeDefaults.defaultTheme.toString()
                val theme = Theme.valueOf(getStringSetting(THEME_KEY, themeStr))
                when (theme) {
                    Theme.SYSTEM -> resolveSystemTheme()
                    Theme.DEFAULT -> ThemeDefaults.defaultTheme
                    else -> theme
                }
            } catch (e: IllegalArgumentException) {
                ThemeDefaults.defaultTheme
            }
        }
        return theme ?: ThemeDefaults.defaultTheme
    }
}
