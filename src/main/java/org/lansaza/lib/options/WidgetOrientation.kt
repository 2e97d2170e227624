/*
 * Resolves a widget orientation choice to an Android Configuration orientation constant and builds
 * its label. For DEFAULT, the label also names the orientation that the choice resolves to.
 */
package org.lansaza.lib.options

import android.content.Context
import android.content.res.Configuration
import org.lansaza.lib.utils.LabelProvider

/**
 * Allowed orientations
 */
enum class WidgetOrientation : LabelProvider {

    DEFAULT,
    AUTO,
    PORTRAIT,
    LANDSCAPE;

    /**
     * Get the orientation to use
     */
    fun getOrientation(context: Context): Int {
        return when {
            // DEFAULT follows the current configuration; AUTO falls to the else branch and yields
            // ORIENTATION_UNDEFINED.
            this == DEFAULT -> context.resources.configuration.orientation
            this == LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            this == PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            else -> Configuration.ORIENTATION_UNDEFINED
        }
    }

    override fun label(context: Context): String {
        // Any resolved value other than landscape, including undefined, is shown with the PORTRAIT
        // label.
        return if (this == DEFAULT) {
            String.format(
                "%s (%s)",
                super.label(context),
                if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) LANDSCAPE.label(context) else PORTRAIT.label(
                    context
                )
            )
        } else {
            super.label(context)
        }
    }
}
