/*
 * Lists the colour themes; isDark is true only for DARK and DARK_NEW, so SYSTEM and DEFAULT count
 * as not dark.
 */
package org.lansaza.lib.options

import android.content.Context
import org.lansaza.lib.utils.LabelProvider

enum class Theme : LabelProvider {
    DEFAULT,
    DARK,
    LIGHT,
    DARK_NEW,
    LIGHT_NEW,
    SYSTEM;

    val isDark: Boolean
        get() = this == DARK || this == DARK_NEW

    override fun label(context: Context): String {
        return super.label(context)
    }
}
