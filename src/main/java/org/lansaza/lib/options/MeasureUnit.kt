/*
 * Lists the measurement system choices, each labelled through the LabelProvider default.
 */
package org.lansaza.lib.options

import android.content.Context
import org.lansaza.lib.utils.LabelProvider

enum class MeasureUnit : LabelProvider {
    AUTO, METRIC, IMPERIAL;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
