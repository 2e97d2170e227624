/*
 * Maps each refresh speed to two delays in milliseconds, one general and one for interactive watch
 * drawing, each with a lower bound.
 */
package org.lansaza.lib.options

import android.content.Context
import kotlin.math.max
import org.lansaza.lib.utils.LabelProvider

enum class RefreshRate : LabelProvider {
    DEFAULT, FAST, SLOW;

    val maxRefreshMillis: Long
        get() {
            val delay = when (this) {
                DEFAULT -> 10L
                FAST -> 5L
                SLOW -> 25L
            }
            // The delay never goes below 5 ms; FAST gives max(5, 5) = 5.
            return max(5L, delay)
        }

    val watchInteractiveRefreshMillis: Long
        get() {
            val delay = when (this) {
                DEFAULT -> 16L
                FAST -> 11L
                SLOW -> 32L
            }

            // The delay never goes below 11 ms; SLOW gives max(11, 32) = 32.
            return max(11L, delay)
        }

    override fun label(context: Context): String {
        return super.label(context)
    }
}
