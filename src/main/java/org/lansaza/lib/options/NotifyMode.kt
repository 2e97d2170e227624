/*
 * Lists the notification display modes; @TargetApi tells lint to treat the enum as Lollipop-level
 * code, and labels come from LabelProvider.
 */
package org.lansaza.lib.options

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import org.lansaza.lib.utils.LabelProvider

/**
 * Defines mode of showing the notification
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
enum class NotifyMode : LabelProvider {
    AUTO, ALWAYS, DISABLED;

    override fun label(context: Context): String {
        return super.label(context)
    }
}
