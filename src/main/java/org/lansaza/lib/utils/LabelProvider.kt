package org.lansaza.lib.utils

import android.content.Context
import java.util.Locale

/**
 * A value that has a label to show. The default label is built from the value's name:
 * WIDGET_SIZE becomes "Widget size".
 */
interface LabelProvider {

    fun label(context: Context): String {
        return toString().lowercase(Locale.getDefault()).replace("_", " ")
            .replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }
}
