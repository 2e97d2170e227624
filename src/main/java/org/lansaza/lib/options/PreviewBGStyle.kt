/*
 * Lists the background styles for previews, labelled through the LabelProvider default.
 */
package org.lansaza.lib.options

import android.content.Context
import androidx.annotation.Keep
import org.lansaza.lib.utils.LabelProvider

@Keep
enum class PreviewBGStyle : LabelProvider {
    /**
     * Uses system background
     */
    SYSTEM_BACKGROUND,
    /**
     * Dark pattern
     */
    DARK_ALPHA_PATTERN,
    /**
     * Light pattern
     */
    LIGHT_ALPHA_PATTERN;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
