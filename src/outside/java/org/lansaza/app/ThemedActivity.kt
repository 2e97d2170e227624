package org.lansaza.app

import android.os.Bundle
import androidx.annotation.StyleRes
import org.lansaza.apptheme.R
import org.lansaza.config.ThemeConfig
import org.lansaza.lib.options.Theme
import org.lansaza.lib.utils.ThemeUtils

/**
 * An activity that respects the user selected theme
 */
abstract class ThemedActivity : LocalizedActivity() {

    private var currentTheme: Theme? = null// current wanted theme
    /**
     * Null until onCreate runs, and set before super.onCreate returns, so subclass onCreate code
     * sees it.
     */
    protected val appliedTheme: Theme?
        /**
         * Return the theme applied to this activity, null before onCreate
         *
         * @return the applied theme
         */
        get() = currentTheme

    @get:StyleRes
    protected open val darkThemeRes: Int = R.style.AppTheme_Dark

    @get:StyleRes
    protected open val lightThemeRes: Int = R.style.AppTheme_Light

    /**
     * setTheme must come before super.onCreate so the window and views are inflated with the
     * chosen theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Clear theme resource cache
        ThemeUtils.clearCache()
        // Set current theme to be used
        setTheme(resolveThemeRes())
        currentTheme = resolveTheme()
        super.onCreate(savedInstanceState)
    }

    override fun onSettingsChanged() {
        super.onSettingsChanged()
        if (currentTheme != resolveTheme()) {
            recreate()
        }
    }

    override fun onResume() {
        // Clear theme resource cache
        ThemeUtils.clearCache()

        // super.onResume re-registers the settings observer and runs the locale check before the
        // theme check.
        super.onResume()

        // Check if theme has changed
        if (currentTheme != resolveTheme()) {
            recreate()
        }
    }

    @StyleRes
    private fun resolveThemeRes(): Int {
        val theme = resolveTheme()
        // Any theme other than DARK falls back to the light style.
        return when (theme) {
            Theme.DARK -> darkThemeRes
            Theme.LIGHT -> lightThemeRes
            else -> lightThemeRes
        }
    }

    private fun resolveTheme(): Theme {
        // A "dark" or "light" intent extra, matched ignoring case, overrides the stored setting.
        // Other values fall through to ThemeConfig.
        intent?.getStringExtra("kustom.theme.extra.THEME")?.also {
            when {
                it.equals("dark", ignoreCase = true) -> {
                    return Theme.DARK
                }
                it.equals("light", ignoreCase = true) -> {
                    return Theme.LIGHT
                }
            }
        }

        return ThemeConfig.get(this).theme
    }

    companion object

}
