/*
 * Maps the notification visibility choice to an Android Notification visibility value.
 */
package org.lansaza.lib.options

import android.annotation.TargetApi
import android.app.Notification
import android.content.Context
import android.os.Build
import org.lansaza.config.ApiLevel
import org.lansaza.config.BuildEnv
import org.lansaza.config.variants.AppVariant
import org.lansaza.lib.utils.LabelProvider

/**
 * Defines visibility of the notification
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
enum class NotifyVisibility : LabelProvider {

    HIDE_ON_LOCK_SCREEN, ALWAYS_SHOW;

    val channelVisibility: Int
        get() {
            // HIDE_ON_LOCK_SCREEN gives VISIBILITY_SECRET, except when the variant is PLAY_STORE
            // and ApiLevel.isApi26 is true, where it falls through to VISIBILITY_PUBLIC like
            // ALWAYS_SHOW.
            if ((BuildEnv.getAppVariant() != AppVariant.PLAY_STORE || !ApiLevel.isApi26) && this == HIDE_ON_LOCK_SCREEN) {
                return Notification.VISIBILITY_SECRET
            }
            return Notification.VISIBILITY_PUBLIC;
        }

    override fun label(context: Context): String {
        return super.label(context)
    }
}
