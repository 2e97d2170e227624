package color

/**
 * A color as hue (0..360 degrees), saturation and value (both 0..1).
 */
data class HsvColor(
    val hue: Float,
    val saturation: Float,
    val value: Float
)
