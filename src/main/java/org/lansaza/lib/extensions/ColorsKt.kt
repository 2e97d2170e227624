package org.lansaza.lib.extensions

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

/**
 * Blends two colors channel by channel, alpha included. [ratio] is the share of [startColor]:
 * 1 gives [startColor], 0 gives [endColor].
 */
@ColorInt
fun interpolateColor(@ColorInt startColor: Int, @ColorInt endColor: Int, ratio: Float): Int {
    val rest = 1f - ratio
    return Color.argb(
        (Color.alpha(startColor) * ratio + Color.alpha(endColor) * rest).roundToInt(),
        (Color.red(startColor) * ratio + Color.red(endColor) * rest).roundToInt(),
        (Color.green(startColor) * ratio + Color.green(endColor) * rest).roundToInt(),
        (Color.blue(startColor) * ratio + Color.blue(endColor) * rest).roundToInt()
    )
}
