/*
 * Lists the clock format choices, each labelled through the LabelProvider default.
 */
package org.lansaza.lib.options

import android.content.Context
import org.lansaza.lib.utils.LabelProvider

enum class ClockMode : LabelProvider {
    AUTO,
    H24,
    H12;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
