/*
 * Checks AccuWeatherService against canned JSON that FixtureServer serves on the location,
 * current-conditions, ten-day daily and 72-hour hourly routes. answer() starts one server per
 * call, binds the service through PaidWeatherSetup and returns the parsed WeatherResponse, so each
 * case can swap one fixture. The expected values show the mapping: wind speeds divided by 3.6, day
 * precipitation summed from day and night, UV index taken from AirAndPollen, and hourly times
 * shifted by the location's time zone.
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

/**
 * Etc/GMT-2 is two hours ahead of UTC, since the sign in these zone names is inverted. That is why
 * hourly times below gain 2 h.
 */
private const val LOCATION = """{"Key":"123","TimeZone":{"Name":"Etc/GMT-2"}}"""
private const val DAILY = """{"DailyForecasts":[{"Temperature":{"Minimum":{"Value":10.0},"Maximum":{"Value":20.0}},
    "AirAndPollen":[{"Name":"Grass","Value":3},{"Name":"UVIndex","Value":6}],
    "Day":{"Icon":18,"IconPhrase":"Rain","Wind":{"Direction":{"Degrees":180},"Speed":{"Value":18.0}},"RelativeHumidity":{"Average":70},
    "CloudCover":80,"PrecipitationProbability":60,"TotalLiquid":{"Value":2.5}},
    "Night":{"Icon":41,"PrecipitationProbability":75,"TotalLiquid":{"Value":1.5}}}]}"""
private const val HOURLY = """[{"EpochDateTime":1500000000,"WeatherIcon":15,"IconPhrase":"Thunderstorms","Temperature":{"Value":18.0},
    "Wind":{"Direction":{"Degrees":270},"Speed":{"Value":7.2}},"RelativeHumidity":80,"CloudCover":90,"UVIndex":1,
    "PrecipitationProbability":90,"TotalLiquid":{"Value":4.0}}]"""

private fun current(icon: Int) = """[{"WeatherText":"Sunny","WeatherIcon":$icon,"Temperature":{"Metric":{"Value":21.5}},
    "Pressure":{"Metric":{"Value":1015.0}},"Wind":{"Direction":{"Degrees":90},"Speed":{"Metric":{"Value":36.0}}},
    "RelativeHumidity":40,"CloudCover":10,"UVIndex":5}]"""

@RunWith(RobolectricTestRunner::class)
class AccuWeatherProviderTest : PaidWeatherSetup() {

    private fun answer(icon: Int = 1, daily: String = DAILY, hourly: String? = HOURLY): WeatherResponse {
        // A null fixture is dropped from the routes, so that path gets no answer at all, as in the
        // no-hourly case.
        val routes = listOf("/locations/" to LOCATION, "/currentconditions/" to current(icon), "/forecasts/v1/daily/10day/" to daily,
            "/forecasts/v1/hourly/72hour/" to hourly).filter { it.second != null }.map { it.first to it.second!! }
        return FixtureServer(*routes.toTypedArray()).use { bind(AccuWeatherService::class.java).requestWeather(request()) }
    }

    @Test
    fun locationCurrentDailyAndHourlyAnswersAreParsedInMetricUnits() {
        val response = answer()
        assertTrue(response.isSuccess)
        with(response.current) {
            // The metric wind of 36.0 becomes 10.0 (36 / 3.6), and icon 1 maps to CLEAR.
            assertEquals(listOf("Sunny", WeatherCode.CLEAR, 21.5, 1015.0, 90, 10.0, 40, 10, 5),
                listOf(description, code, temperature, pressure, windDirection, windSpeed, humidity, cloudCover, uvIndex))
        }
        with(response.dailyForecasts.single()) {
            // Wind 18.0 becomes 5.0 by the same division. The 6 comes from the UVIndex entry of
            // AirAndPollen, 75 matches the night's chance rather than the day's 60, and 4.0 is day
            // 2.5 plus night 1.5.
            assertEquals(listOf("Rain", WeatherCode.SHOWERS, 10.0, 20.0, 180, 5.0, 70, 80, 6, 75, 4.0),
                listOf(description, code, temperatureMin, temperatureMax, windDirection, windSpeed, humidity, cloudCover, uvIndex,
                    precipitationChance, precipitation))
        }
        with(response.hourlyForecasts.single()) {
            // Start is the epoch seconds plus a 2 h offset, in milliseconds, and end is one hour
            // later. The wind of 7.2 / 3.6 gives 2.0.
            assertEquals(listOf((1500000000L + 2 * 3600) * 1000, (1500000000L + 3 * 3600) * 1000, WeatherCode.THUNDERSTORMS, 18.0, 2.0, 90, 4.0),
                listOf(start, end, code, temperature, windSpeed, precipitationChance, precipitation))
        }
    }

    @Test
    fun noHourlyGivesNoHoursAndSuccessNeedsAKnownCodeAndADay() {
        val noHours = answer(hourly = null)
        assertTrue(noHours.isSuccess)
        assertEquals(0, noHours.hourlyForecasts.size)
        // Icon 99 yields no known code, and the response is then not a success.
        assertFalse(answer(icon = 99).isSuccess)
        // An empty DailyForecasts list also fails, while a bare array where an object is expected
        // gives the generic "Error downloading" text.
        assertFalse(answer(daily = """{"DailyForecasts":[]}""").isSuccess)
        assertEquals("Error downloading", answer(daily = "[]").current.errorText)
    }
}
