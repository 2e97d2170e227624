/*
 * Lists the visualizer speed choices, each labelled through the LabelProvider default.
 */
package org.lansaza.lib.options

import android.content.Context
import org.lansaza.lib.utils.LabelProvider

enum class VisualizerRate : LabelProvider {
    MEDIUM,
    FAST,
    SLOW,
    VERY_SLOW;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
