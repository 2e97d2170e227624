package org.lansaza.lib.extensions

/**
 * Kmh to m/s conversion.
 */
fun kmhToMs(value: Double): Double {
    // 1 km/h is 1000 m per 3600 s, so 36 km/h gives 10 m/s.
    return value / 3.6
}
