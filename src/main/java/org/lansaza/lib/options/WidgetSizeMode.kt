/*
 * Lists the two widget sizing modes, LOCK and AUTO, labelled through the LabelProvider default.
 */
package org.lansaza.lib.options

import android.content.Context
import org.lansaza.lib.utils.LabelProvider

enum class WidgetSizeMode : LabelProvider {
    LOCK, AUTO;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
