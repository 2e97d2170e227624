/*
 * Checks DarkSkyService against JSON built by darkSky() and served on the forecast route by
 * FixtureServer. The cases cover field mapping, hour times kept as the location's wall-clock time
 * stored as UTC, the conditions for success, and how each icon name maps to a WeatherCode. A
 * refused key gives the generic download error.
 */
package org.lansaza.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherResponse
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DarkSkyProviderTest : PaidWeatherSetup() {

    private fun answer(json: String): WeatherResponse =
        FixtureServer("/forecast/" to json).use { bind(DarkSkyService::class.java).requestWeather(request()) }

    @Test
    fun forecastIsParsedWithHoursAtTheLocationsTimeOfDayKeptAsUtc() {
        val response = answer(darkSky())
        with(response.current) {
            assertEquals("Light rain", description)
            assertEquals(12.5, temperature, 0.0)
            assertEquals(53, humidity)
            assertEquals(90, cloudCover)
        }
        with(response.dailyForecasts[0]) {
            assertEquals("Rain all day", description)
            assertEquals(80, precipitationChance)
            // A small tolerance is used because the precipitation is a computed double.
            assertEquals(12.0, precipitation, 1e-9)
        }
        with(response.hourlyForecasts[0]) {
            // 1500000000 s is 02:40 UTC, 04:40 at GMT+2
            assertEquals((1500000000L + 2 * 3600) * 1000, start)
            // Each hour spans exactly 3600_000 ms from its start.
            assertEquals(start + 3600_000, end)
        }
    }

    @Test
    fun noHourlyBlockGivesNoHoursSuccessNeedsAKnownCodeAndADayAndEveryKeyRefusedGivesErrorDownloading() {
        val noHours = answer(darkSky(hourly = false))
        assertTrue(noHours.isSuccess)
        assertEquals(0, noHours.hourlyForecasts.size)
        // An unknown current icon, or no daily entries, makes the response unsuccessful even
        // though the rest parses.
        assertFalse(answer(darkSky(currentIcon = "unknown")).isSuccess)
        assertFalse(answer(darkSky(dailyIcons = emptyList())).isSuccess)
        // stubApi("other") stands in for the API with every key refused, so the request fails with
        // the generic download error.
        val refused = stubApi("other").use { bind(DarkSkyService::class.java).requestWeather(request()) }
        assertEquals(listOf(false, "Error downloading"), listOf(refused.isSuccess, refused.current.errorText))
    }

    @Test
    fun iconsMapToWeatherCodes() {
        // "Fog" maps as "fog" does, and a name with no match, such as "drizzle", gives
        // NOT_AVAILABLE.
        val codes = mapOf("clear-day" to WeatherCode.CLEAR, "clear-night" to WeatherCode.CLEAR, "rain" to WeatherCode.SHOWERS,
            "snow" to WeatherCode.SNOW, "sleet" to WeatherCode.SLEET, "wind" to WeatherCode.WINDY, "fog" to WeatherCode.FOGGY,
            "cloudy" to WeatherCode.CLOUDY, "partly-cloudy-day" to WeatherCode.PARTLY_CLOUDY,
            "partly-cloudy-night" to WeatherCode.PARTLY_CLOUDY, "hail" to WeatherCode.HAIL, "tornado" to WeatherCode.TORNADO,
            "thunderstorm" to WeatherCode.THUNDERSTORMS, "Fog" to WeatherCode.FOGGY, "drizzle" to WeatherCode.NOT_AVAILABLE)
        val response = answer(darkSky(dailyIcons = codes.keys.toList()))
        // One daily entry comes back per icon, in the same order, so the codes line up with the
        // map's values.
        assertEquals(codes.values.toList(), response.dailyForecasts.map { it.code })
    }
}
