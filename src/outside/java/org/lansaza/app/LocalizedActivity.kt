package org.lansaza.app

import android.os.Bundle
import java.util.Locale
import org.lansaza.config.LocaleConfig

/**
 * An activity that respects the user selected language/locale
 */
abstract class LocalizedActivity : KActivity() {

    private var locale: Locale? = null

    override fun onSettingsChanged() {
        super.onSettingsChanged()
        // Recreating rebuilds resources and views with the new language.
        if (locale != LocaleConfig.get(this).locale) {
            // language or locale has changed recreate activity
            recreate()
        }
    }

    /**
     * Runs inside ThemedActivity.onCreate, after the theme is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply language/locale
        locale = LocaleConfig.get(this).resolveLocale(this)
        // Update locale to configuration
        LocaleConfig.get(this).updateConfig(applicationContext)
    }

    /**
     * Repeats the onSettingsChanged check because the observer is unregistered while paused.
     */
    override fun onResume() {
        super.onResume()
        // Repeat locale comparison on resume
        if (locale != LocaleConfig.get(this).locale) {
            // language or locale has changed recreate activity
            recreate()
        }
    }

}
