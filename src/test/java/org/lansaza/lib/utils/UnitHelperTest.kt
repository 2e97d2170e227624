/*
 * Checks UnitHelper against known values: the unit conversions, colour parsing and hex formatting
 * with an HSV round trip, size and decimal formatting, and the haversine distance.
 */
package org.lansaza.lib.utils

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.extensions.kmhToMs
import org.lansaza.lib.utils.UnitHelper.SizeUnit
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitHelperTest {

    @Test
    fun unitConversions() {
        // 212 °F to 100 °C fixes slope and offset; −40 is the one value equal on both scales.
        assertEquals(100.0, UnitHelper.fahrenheitToCelsius(212.0), 1e-9)
        assertEquals(-40.0, UnitHelper.celsiusToFahrenheit(-40.0), 1e-9)
        assertEquals(36.0, UnitHelper.msToKmh(10.0), 1e-4)
        assertEquals(10f, UnitHelper.kmhToMs(36f), 1e-5f)
        assertEquals(10.0, kmhToMs(36.0), 1e-9)
        assertEquals(22.3694, UnitHelper.msToMph(10.0), 1e-4)
        assertEquals(328.084, UnitHelper.metersToFeet(100.0), 1e-3)
        assertEquals(29.921, UnitHelper.hpaToInHg(1013.25), 1e-3)
        // The 1e-9 tolerance means the factor must be exactly 0.62137 miles per km.
        assertEquals(62.137, UnitHelper.kmToMiles(100.0), 1e-9)
    }

    @Test
    fun coloursParseFormatAndRoundTripThroughHsv() {
        // Surrounding spaces and a missing '#' are accepted, and six digits give an opaque colour.
        assertEquals(Color.RED, UnitHelper.parseColor(" ff0000 "))
        assertEquals(0x80FF0000.toInt(), UnitHelper.parseColor("#80FF0000"))
        assertEquals(0x80FF0000.toInt(), UnitHelper.parseColorOrDefault("# 80 ff 00 00", 7))
        assertEquals(listOf(7, 7, 7), listOf(null, "#--", "zzzzzz").map { UnitHelper.parseColorOrDefault(it, 7) })
        assertEquals("#FF0A0B0C", UnitHelper.colorToArgbHex(0xFF0A0B0C.toInt()))
        assertEquals("#0A0B0C", UnitHelper.colorToRgbHex(0x770A0B0C))

        val hsv = FloatArray(3)
        UnitHelper.rgbToHsv(Color.RED, hsv)
        assertEquals(listOf(0f, 1f, 0.5f), hsv.toList())
        for (color in listOf(0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFF00FF00, 0xFF336699, 0xFFC0FFEE, 0xFFFF00AA, 0xFFA52A2A)) {
            UnitHelper.rgbToHsv(color.toInt(), hsv)
            // Comparing hex strings gives readable failures; the message is the colour in hex, and
            // alpha 255 restores opacity.
            assertEquals(color.toString(16), UnitHelper.colorToArgbHex(color.toInt()), UnitHelper.colorToArgbHex(UnitHelper.hsvToRgb(255, hsv)))
        }
    }

    @Test
    fun sizesDecimalsAndDistances() {
        // auto picks the largest unit reached, with two decimals: 1536 bytes is 1.50kb.
        assertEquals(listOf("512b", "1.50kb", "3.00mb", "2.00gb"),
            listOf(512L, 1536L, 3L shl 20, 2L shl 30).map { UnitHelper.formatSize(it, SizeUnit.fromString("auto")) })
        // A fixed unit returns a number, a Long for bytes and a Double otherwise; the unit names
        // are matched regardless of case.
        assertEquals(5L, UnitHelper.formatSize(5, SizeUnit.fromString("Bytes")))
        assertEquals(1.5, UnitHelper.formatSize(1536, SizeUnit.fromString("kb")))
        assertEquals(0.5, UnitHelper.formatSize(512L shl 20, SizeUnit.fromString("GB")))

        // Six decimals, rounded towards negative infinity: 1.23456789 gives 1.234567 but
        // −1.23456789 gives −1.234568; trailing zeros go, so 2.0 prints 2.
        assertEquals(listOf("1.234567", "-1.234568", "2", "1000000.5"),
            listOf(1.23456789, -1.23456789, 2.0, 1000000.5).map { UnitHelper.formatDecimal(it) })

        // Paris to London: lat1, lat2, lon1, lon2
        assertEquals(343.5, UnitHelper.haversineDistance(48.8566, 51.5074, 2.3522, -0.1278), 0.5)
    }
}
