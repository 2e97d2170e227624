package color

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Converts between ARGB colors and [HsvColor] with the platform's HSV maths. Alpha is not kept:
 * colors made from an [HsvColor] are opaque.
 */
object HsvConverter {

    fun fromArgb(@ColorInt color: Int): HsvColor {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return HsvColor(hsv[0], hsv[1], hsv[2])
    }

    @ColorInt
    fun toArgb(color: HsvColor): Int =
        Color.HSVToColor(floatArrayOf(color.hue, color.saturation, color.value))
}
