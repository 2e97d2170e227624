/*
 * Fetches a forecast from the Dark Sky web API and turns its JSON into the app's weather model.
 * fetchWeather drives the flow: loadApiKeys builds or reuses a key set, and fetchForecastWithKeys
 * passes it to WeatherApi.requestWithKeys along with a lambda around requestForecast, which
 * downloads, parses and checks one response and logs an analytics event. A response that passes
 * the check is then read by parseCurrentConditions, parseDailyForecasts and parseHourlyForecasts,
 * which all map icon names through toWeatherCode. The only mutable state is the cached key set and
 * the config fetch time it was built from, and both are guarded by the object's lock.
 */
package org.lansaza.weather

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import java.util.Locale

import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherDailyForecast
import org.lansaza.api.weather.model.WeatherHourlyForecast
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.firebase.APIKeys
import org.lansaza.lib.firebase.AnalyticsEventHelper
import org.lansaza.lib.firebase.RemoteAPIKeys
import org.lansaza.lib.firebase.RemoteConfigHelper

object DarkSkyProvider {

    /**
     * One Gson instance shared by every request; it is only used to turn downloaded data into a
     * JsonObject tree.
     */
    private val gson = GsonBuilder().create()

    /**
     * Cached key set, null until the first loadApiKeys call; it is read and replaced only under
     * the object's lock.
     */
    private var apiKeys: RemoteAPIKeys? = null
    private var apiKeysFetchTime: Long = 0

    /**
     * Item id set on every analytics event that requestForecast logs.
     */
    private const val PROVIDER_NAME_SHORT = "DarkSky"

    /**
     * Format template with four %s slots in this order: key (or group id for the log copy),
     * latitude, longitude, language. It asks for SI units and an extended hourly block, and
     * excludes alerts, flags and minutely data, so the parsers below read only the currently,
     * hourly and daily sections.
     */
    private const val DARK_SKY_API = "https://api.darksky.net/forecast/%s/%s,%s?exclude=alerts,flags,minutely&extended=hourly&units=si&lang=%s"

    /**
     * Returns the cached key set, rebuilding it when none exists yet or when the remote config has
     * been fetched again since it was built. The lock makes the null check, the rebuild and the
     * timestamp update one step, so two callers cannot both rebuild or pair a key set with the
     * wrong fetch time.
     */
    private fun loadApiKeys(): APIKeys {
        synchronized(this) {
            // Rebuild the key set whenever the remote config was fetched again
            val fetchTime = RemoteConfigHelper.getLastFetchTime()
            // apiKeysFetchTime holds the fetch time the keys were built from. A later fetch time
            // means the config may have changed.
            if (apiKeys == null || fetchTime > apiKeysFetchTime) {
                // The builder starts from scratch each time, so a new set fully replaces the old
                // one instead of merging with it.
                apiKeys = RemoteAPIKeys.Builder()
                        .addKeys("data_alt_three_rnd", "rnd1", 1, 0)
                        .addKeys("data_alt_three_rnd", "rnd2", 1, 1)
                        .addKeys("data_alt_three_main", "app", 0, 0)
                        .build()
                // Set only after build succeeds, so if building throws, the old fetch time stays
                // and the next call tries again.
                apiKeysFetchTime = fetchTime
            }
            // Cannot be null here: it was either non-null already or was just assigned.
            return apiKeys!!
        }
    }

    /**
     * Returns whatever requestWithKeys yields from the requestForecast attempts; fetchWeather
     * treats null as a failed download.
     */
    private fun fetchForecastWithKeys(context: Context, request: WeatherRequest): JsonObject? {
        val providerKeys = loadApiKeys()
        // Try each available key until one returns usable data. Each attempt logs its own analytics
        // event, so one fetch can log several failures before a success.
        return WeatherApi.requestWithKeys(providerKeys) { apiKey, groupId -> requestForecast(context, request, apiKey, groupId) }
    }

    /**
     * Builds one hourly forecast per entry of hourly.data, in feed order, and returns an empty
     * array when the hourly block or its data array is missing. Each field is set only when its
     * key is present, so absent values keep the model's defaults. A top-level timezone string is
     * required: a missing key fails on asString, and Joda's forID throws for an unknown id.
     */
    private fun parseHourlyForecasts(json: JsonObject): Array<WeatherHourlyForecast> {
        val weatherForecasts = ArrayList<WeatherHourlyForecast>()
        val tz = DateTimeZone.forID(json.get("timezone").asString)
        var hourlyData: JsonArray? = null
        // getAsJsonObject returns null for a missing key, which leaves hourlyData null and skips
        // the loop.
        if (json.getAsJsonObject("hourly") != null) {
            hourlyData = json.getAsJsonObject("hourly").getAsJsonArray("data")
        }
        if (hourlyData != null) {
            var i = 0
            val len = hourlyData.size()
            while (i < len) {
                val item = hourlyData.get(i).asJsonObject
                val forecast = WeatherHourlyForecast()
                // The feed time is in seconds and is turned into milliseconds, e.g. 1500000000
                // becomes 1500000000000.
                var date = DateTime(item.get("time").asLong * DateUtils.SECOND_IN_MILLIS, tz)
                // Keeps the local wall-clock fields but labels them as UTC, so the stored millis
                // shift by the zone offset: 14:00 at +02:00 (12:00 UTC) becomes 14:00 UTC. Readers
                // of start and end as UTC therefore see the location's local hour.
                date = date.withZoneRetainFields(DateTimeZone.UTC)
                forecast.start = date.millis
                // Each slot gets a fixed span of one hour from its start.
                val endDate = date.plusHours(1)
                forecast.end = endDate.millis

                if (item.has("summary")) {
                    forecast.description = item.get("summary").asString
                }
                if (item.has("icon")) {
                    forecast.code = toWeatherCode(item.get("icon").asString)
                }
                if (item.has("temperature")) {
                    forecast.temperature = item.get("temperature").asDouble
                }
                if (item.has("pressure")) {
                    forecast.pressure = item.get("pressure").asDouble
                }
                if (item.has("windBearing")) {
                    forecast.windDirection = item.get("windBearing").asInt
                }
                if (item.has("windSpeed")) {
                    forecast.windSpeed = item.get("windSpeed").asDouble
                }
                if (item.has("humidity")) {
                    // A fraction becomes a whole percent, and toInt truncates, so 0.835 gives 83.
                    forecast.humidity = (item.get("humidity").asDouble * 100).toInt()
                }
                if (item.has("cloudCover")) {
                    forecast.cloudCover = (item.get("cloudCover").asDouble * 100).toInt()
                }
                if (item.has("uvIndex")) {
                    forecast.uvIndex = item.get("uvIndex").asInt
                }
                if (item.has("precipProbability")) {
                    forecast.precipitationChance = (item.get("precipProbability").asDouble * 100).toInt()
                }
                if (item.has("precipIntensity")) {
                    // Stored as given, while the daily parser multiplies the same field by 24.
                    forecast.precipitation = item.get("precipIntensity").asDouble
                }

                weatherForecasts.add(forecast)

                i++
            }
        }
        return weatherForecasts.toTypedArray()
    }

    /**
     * Follows the hourly parser's pattern, but daily entries get no start or end time and the
     * timezone is not read. A missing daily block or data array gives an empty array.
     */
    private fun parseDailyForecasts(json: JsonObject): Array<WeatherDailyForecast> {
        val weatherForecasts = ArrayList<WeatherDailyForecast>()
        var dailyData: JsonArray? = null
        if (json.getAsJsonObject("daily") != null) {
            dailyData = json.getAsJsonObject("daily").getAsJsonArray("data")
        }
        if (dailyData != null) {
            var i = 0
            val len = dailyData.size()
            while (i < len) {
                val item = dailyData.get(i).asJsonObject
                val forecast = WeatherDailyForecast()
                if (item.has("summary")) {
                    // Drop the trailing period from the summary
                    forecast.description = StringUtils.removeEnd(item.get("summary").asString, ".")
                }
                if (item.has("icon")) {
                    forecast.code = toWeatherCode(item.get("icon").asString)
                }
                if (item.has("temperatureMin")) {
                    forecast.temperatureMin = item.get("temperatureMin").asDouble
                }
                if (item.has("temperatureMax")) {
                    forecast.temperatureMax = item.get("temperatureMax").asDouble
                }
                if (item.has("pressure")) {
                    forecast.pressure = item.get("pressure").asDouble
                }
                if (item.has("windBearing")) {
                    forecast.windDirection = item.get("windBearing").asInt
                }
                if (item.has("windSpeed")) {
                    forecast.windSpeed = item.get("windSpeed").asDouble
                }
                if (item.has("humidity")) {
                    forecast.humidity = (item.get("humidity").asDouble * 100).toInt()
                }
                if (item.has("cloudCover")) {
                    forecast.cloudCover = (item.get("cloudCover").asDouble * 100).toInt()
                }
                if (item.has("uvIndex")) {
                    forecast.uvIndex = item.get("uvIndex").asInt
                }
                if (item.has("precipProbability")) {
                    forecast.precipitationChance = (item.get("precipProbability").asDouble * 100).toInt()
                }
                if (item.has("precipIntensity")) {
                    // Hourly intensity scaled to a whole day
                    forecast.precipitation = item.get("precipIntensity").asDouble * 24
                }

                weatherForecasts.add(forecast)

                i++
            }
        }
        return weatherForecasts.toTypedArray()
    }

    /**
     * Fetches once and then parses current, daily and hourly data from the same JSON object. Every
     * case where fetchForecastWithKeys returns null, including bad JSON or missing sections, ends
     * in the same "Error downloading" response. Exceptions thrown while parsing are not caught
     * here and reach the caller.
     */
    fun fetchWeather(context: Context, request: WeatherRequest): WeatherResponse {
        val forecast = fetchForecastWithKeys(context, request)
        if (forecast != null) {
            val id = request.stationId
            val current = parseCurrentConditions(forecast)
            val daily = parseDailyForecasts(forecast)
            val hourly = parseHourlyForecasts(forecast)
            return WeatherApi.createForecastResponse(id, current, daily, hourly)
        }
        return WeatherApi.createErrorResponse("Error downloading", false)
    }

    /**
     * Makes one download with one key and reports the outcome. A result counts as a success only
     * if it parses to an object with both currently and daily. hourly is not required, because its
     * parser handles a missing block. On each path that returns normally, exactly one analytics
     * event is logged, either inside the try or below after a null download or a syntax error.
     */
    private fun requestForecast(context: Context, request: WeatherRequest, apiKey: String, groupId: String): JsonObject? {
        val lat = request.latitude
        val lon = request.longitude
        val eventHelper = AnalyticsEventHelper(context, "provider_update")
                .setItemId(PROVIDER_NAME_SHORT)
                .setTransactionKey(apiKey, groupId)

        // Same request with the key group id in place of the key
        val logUrl = String.format(Locale.US, DARK_SKY_API, groupId, lat, lon, request.lang)

        val url = String.format(Locale.US, DARK_SKY_API, apiKey, lat, lon, request.lang)

        val json = WeatherApi.downloadJson(url, logUrl)
        if (json != null) {
            try {
                val result = gson.fromJson(json, JsonObject::class.java)
                val success = result != null && result.has("currently") && result.has("daily")
                eventHelper.setSuccess(success).logEvent()
                return if (success) result else null
            } catch (e: JsonSyntaxException) {
                // The syntax error is logged, and control falls through to record a failed
                // attempt.
                KLog.errorWithException(TAG, "Unexpected JSON data", e)
            }
        }
        eventHelper.setSuccess(false).logEvent()
        return null
    }

    /**
     * Reads the currently block without checking that it exists. It relies on requestForecast
     * having accepted only objects that contain it. Unlike the forecast parsers, it reads no
     * precipitation fields.
     */
    private fun parseCurrentConditions(json: JsonObject): WeatherInstant {
        val weather = WeatherInstant()
        val current = json.getAsJsonObject("currently")
        if (current.has("summary")) {
            weather.description = current.get("summary").asString
        }
        if (current.has("icon")) {
            weather.code = toWeatherCode(current.get("icon").asString)
        }
        if (current.has("temperature")) {
            weather.temperature = current.get("temperature").asDouble
        }
        if (current.has("pressure")) {
            weather.pressure = current.get("pressure").asDouble
        }
        if (current.has("windBearing")) {
            weather.windDirection = current.get("windBearing").asInt
        }
        if (current.has("windSpeed")) {
            weather.windSpeed = current.get("windSpeed").asDouble
        }
        if (current.has("humidity")) {
            weather.humidity = (current.get("humidity").asDouble * 100).toInt()
        }
        if (current.has("cloudCover")) {
            weather.cloudCover = (current.get("cloudCover").asDouble * 100).toInt()
        }
        if (current.has("uvIndex")) {
            weather.uvIndex = current.get("uvIndex").asInt
        }
        return weather
    }

    /**
     * Maps the feed's icon name to a WeatherCode, ignoring case. Day and night variants of clear
     * and partly cloudy collapse to one code, and rain maps to SHOWERS. Null, empty or unlisted
     * names give NOT_AVAILABLE.
     */
    private fun toWeatherCode(code: String?): WeatherCode {
        if (TextUtils.isEmpty(code)) {
            return WeatherCode.NOT_AVAILABLE
        } else if (code!!.equals("clear-day", ignoreCase = true)) {
            return WeatherCode.CLEAR
        } else if (code.equals("clear-night", ignoreCase = true)) {
            return WeatherCode.CLEAR
        } else if (code.equals("rain", ignoreCase = true)) {
            return WeatherCode.SHOWERS
        } else if (code.equals("snow", ignoreCase = true)) {
            return WeatherCode.SNOW
        } else if (code.equals("sleet", ignoreCase = true)) {
            return WeatherCode.SLEET
        } else if (code.equals("wind", ignoreCase = true)) {
            return WeatherCode.WINDY
        } else if (code.equals("fog", ignoreCase = true)) {
            return WeatherCode.FOGGY
        } else if (code.equals("cloudy", ignoreCase = true)) {
            return WeatherCode.CLOUDY
        } else if (code.equals("partly-cloudy-day", ignoreCase = true)) {
            return WeatherCode.PARTLY_CLOUDY
        } else if (code.equals("partly-cloudy-night", ignoreCase = true)) {
            return WeatherCode.PARTLY_CLOUDY
        } else if (code.equals("hail", ignoreCase = true)) {
            return WeatherCode.HAIL
        } else if (code.equals("tornado", ignoreCase = true)) {
            return WeatherCode.TORNADO
        } else if (code.equals("thunderstorm", ignoreCase = true)) {
            return WeatherCode.THUNDERSTORMS
        }
        return WeatherCode.NOT_AVAILABLE
    }
}
