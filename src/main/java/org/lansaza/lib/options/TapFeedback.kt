/*
 * Plays a short one-shot vibration pattern for tap feedback, with a light or default pattern
 * picked by the constant, and does nothing for NONE.
 */
package org.lansaza.lib.options

import android.Manifest
import android.content.Context
import android.os.Vibrator
import androidx.annotation.RequiresPermission
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.utils.LabelProvider

/**
 * Tap feedback feature
 */
enum class TapFeedback : LabelProvider {

    VIBRATE, VIBRATE_LIGHT, NONE;

    /**
     * These are alternating off and on durations in milliseconds: no wait, then 25 ms on, then 8
     * ms off.
     */
    private val vibratePatternDefault = longArrayOf(0, 25, 8)
    private val vibratePatternLight = longArrayOf(0, 15)

    /**
     * Execute tap feedback
     */
    @RequiresPermission(Manifest.permission.VIBRATE)
    fun execute(context: Context) {
        if (this == VIBRATE || this == VIBRATE_LIGHT) {
            try {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (this == VIBRATE) {
                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(vibratePatternDefault, -1)
                } else {
                    vibrator.vibrate(vibratePatternLight, -1)
                }
            } catch (e: Exception) {
                // Any failure here, such as a denied permission, is only logged and never reaches
                // the caller.
                KLog.error(TAG, "Unable to vibrate")
            }
        }
    }

    override fun label(context: Context): String {
        return super.label(context)
    }
}
