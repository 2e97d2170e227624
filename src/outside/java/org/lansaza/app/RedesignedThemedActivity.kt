/*
 * Swaps in the redesigned dark and light styles for ThemedActivity, then, on Android O and later,
 * switches the status and navigation bars to light mode when the light theme is applied.
 */
package org.lansaza.app

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import org.lansaza.apptheme.R
import org.lansaza.lib.options.Theme

/**
 * An activity that respects the user selected theme
 */
abstract class RedesignedThemedActivity : ThemedActivity() {

    private val redesignedDarkThemeRes = R.style.AppTheme_Dark_Redesigned
    private val redesignedLightThemeRes = R.style.AppTheme_Light_Redesigned

    /**
     * Read by ThemedActivity while resolving the style, before its own super.onCreate runs.
     */
    override val darkThemeRes: Int
        get() = redesignedDarkThemeRes


    override val lightThemeRes: Int
        get() = redesignedLightThemeRes


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, where ThemedActivity sets appliedTheme; before that it is
        // null.
        if (appliedTheme == Theme.LIGHT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            // The light bars need the window to draw the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

}
