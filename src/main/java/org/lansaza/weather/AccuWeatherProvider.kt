package org.lansaza.weather

import android.content.Context
import android.text.format.DateUtils

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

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
import org.lansaza.lib.extensions.kmhToMs
import org.lansaza.lib.firebase.AnalyticsEventHelper

class AccuWeatherProvider {

    /**
     * The downloaded parts of one forecast: the location found for the coordinates, its current
     * conditions, and the daily and hourly forecasts.
     */
    private class Forecast(val location: JsonObject, val current: JsonObject, val daily: JsonArray, val hourly: JsonArray?)

    companion object {

        private val TAG: String = KLog.tagFor(AccuWeatherProvider::class.java)

        /**
         * Serializer for the downloaded text; one instance is shared by every request.
         */
        private val gson = GsonBuilder().create()

        private const val PROVIDER_NAME_SHORT = "AccuWeather"

        private const val ACCU_WEATHER_API = "https://dataservice.accuweather.com"

        // Placeholders are key, latitude, longitude, language.
        private const val LOCATION_API = "$ACCU_WEATHER_API/locations/v1/cities/geoposition/search?apikey=%s&q=%s,%s&language=%s"

        // Placeholders are location key, key, language.
        private const val CURRENT_API = "$ACCU_WEATHER_API/currentconditions/v1/%s?apikey=%s&language=%s&details=true"
        private const val DAILY_API = "$ACCU_WEATHER_API/forecasts/v1/daily/10day/%s?apikey=%s&language=%s&details=true&metric=true"
        private const val HOURLY_API = "$ACCU_WEATHER_API/forecasts/v1/hourly/72hour/%s?apikey=%s&language=%s&details=true&metric=true"

        /**
         * Any parsed forecast is returned with its success flag, even a partial one. Only a failed
         * download on every key gives the error message.
         */
        fun fetchWeather(context: Context, request: WeatherRequest): WeatherResponse {
            val forecast = fetchForecastWithKeys(context, request)
            if (forecast != null) {
                val id = request.stationId
                val current = parseCurrentConditions(forecast.current)
                val daily = parseDailyForecasts(forecast.daily)
                val hourly = parseHourlyForecasts(forecast)
                return WeatherApi.createForecastResponse(id, current, daily, hourly)
            }
            return WeatherApi.createErrorResponse("Error downloading", false)
        }

        /**
         * Returns the first acceptable forecast, or null once the key set yields no further key.
         */
        private fun fetchForecastWithKeys(context: Context, request: WeatherRequest): Forecast? {
            // Try each available key until one returns usable data
            return WeatherApi.requestWithKeys(AccuWeatherKeys.getKeys()) { apiKey, groupId -> requestForecast(context, request, apiKey, groupId) }
        }

        /**
         * Returns null when the location, the current conditions or the daily forecast cannot be had
         * with this key, so the caller moves on to the next key. The hourly forecast may be missing.
         */
        private fun requestForecast(context: Context, request: WeatherRequest, apiKey: String, groupId: String): Forecast? {
            val eventHelper = AnalyticsEventHelper(context, "provider_update")
                    .setItemId(PROVIDER_NAME_SHORT)
                    .setTransactionKey(apiKey, groupId)

            val location = download(String.format(Locale.US, LOCATION_API, apiKey, request.latitude, request.longitude, request.lang),
                    String.format(Locale.US, LOCATION_API, groupId, request.latitude, request.longitude, request.lang),
                    JsonObject::class.java)
            val locationKey = location?.get("Key")?.asString
            if (location != null && locationKey != null) {
                val current = download(String.format(Locale.US, CURRENT_API, locationKey, apiKey, request.lang),
                        String.format(Locale.US, CURRENT_API, locationKey, groupId, request.lang),
                        JsonArray::class.java)
                val daily = download(String.format(Locale.US, DAILY_API, locationKey, apiKey, request.lang),
                        String.format(Locale.US, DAILY_API, locationKey, groupId, request.lang),
                        JsonObject::class.java)?.getAsJsonArray("DailyForecasts")
                val success = current != null && current.size() > 0 && daily != null
                eventHelper.setSuccess(success).logEvent()
                if (success) {
                    val hourly = download(String.format(Locale.US, HOURLY_API, locationKey, apiKey, request.lang),
                            String.format(Locale.US, HOURLY_API, locationKey, groupId, request.lang),
                            JsonArray::class.java)
                    return Forecast(location, current.get(0).asJsonObject, daily, hourly)
                }
                return null
            }
            eventHelper.setSuccess(false).logEvent()
            return null
        }

        /**
         * Downloads one part; the log shows logUrl, which names the key group instead of the key.
         * Null on a download failure or bad JSON.
         */
        private fun <T : JsonElement> download(url: String, logUrl: String, type: Class<T>): T? {
            val json = WeatherApi.downloadJson(url, logUrl)
            if (json != null) {
                try {
                    return gson.fromJson(json, type)
                } catch (e: JsonSyntaxException) {
                    KLog.errorWithException(TAG, "Unexpected JSON data", e)
                } catch (e: ClassCastException) {
                    KLog.errorWithException(TAG, "Unexpected JSON data", e)
                }
            }
            return null
        }

        /**
         * The element at the end of the given names, or null when one is missing or JSON null.
         */
        private fun valueAt(json: JsonObject?, vararg names: String): JsonElement? {
            var element: JsonElement? = json
            for (name in names) {
                if (element == null || !element.isJsonObject || !element.asJsonObject.has(name)) {
                    return null
                }
                element = element.asJsonObject.get(name)
            }
            return if (element == null || element.isJsonNull) null else element
        }

        private fun parseCurrentConditions(current: JsonObject): WeatherInstant {
            val weather = WeatherInstant()
            valueAt(current, "WeatherText")?.let { weather.description = it.asString }
            valueAt(current, "WeatherIcon")?.let { weather.code = toWeatherCode(it.asInt) }
            valueAt(current, "Temperature", "Metric", "Value")?.let { weather.temperature = it.asDouble }
            valueAt(current, "Pressure", "Metric", "Value")?.let { weather.pressure = it.asDouble }
            valueAt(current, "Wind", "Direction", "Degrees")?.let { weather.windDirection = it.asInt }
            // km/h to m/s, the unit of the other providers
            valueAt(current, "Wind", "Speed", "Metric", "Value")?.let { weather.windSpeed = kmhToMs(it.asDouble) }
            valueAt(current, "RelativeHumidity")?.let { weather.humidity = it.asInt }
            valueAt(current, "CloudCover")?.let { weather.cloudCover = it.asInt }
            valueAt(current, "UVIndex")?.let { weather.uvIndex = it.asInt }
            return weather
        }

        /**
         * Day-time values give the description, code, wind and clouds; the chance of rain is the
         * higher of day and night, and the precipitation adds both, for the whole day.
         */
        private fun parseDailyForecasts(dailyData: JsonArray): Array<WeatherDailyForecast> {
            val weatherForecasts = ArrayList<WeatherDailyForecast>()
            for (element in dailyData) {
                val item = element.asJsonObject
                val day = valueAt(item, "Day")?.asJsonObject
                val night = valueAt(item, "Night")?.asJsonObject
                val forecast = WeatherDailyForecast()
                valueAt(day, "IconPhrase")?.let { forecast.description = it.asString }
                valueAt(day, "Icon")?.let { forecast.code = toWeatherCode(it.asInt) }
                valueAt(item, "Temperature", "Minimum", "Value")?.let { forecast.temperatureMin = it.asDouble }
                valueAt(item, "Temperature", "Maximum", "Value")?.let { forecast.temperatureMax = it.asDouble }
                valueAt(day, "Wind", "Direction", "Degrees")?.let { forecast.windDirection = it.asInt }
                valueAt(day, "Wind", "Speed", "Value")?.let { forecast.windSpeed = kmhToMs(it.asDouble) }
                valueAt(day, "RelativeHumidity", "Average")?.let { forecast.humidity = it.asInt }
                valueAt(day, "CloudCover")?.let { forecast.cloudCover = it.asInt }
                valueAt(item, "AirAndPollen")?.asJsonArray
                        ?.map { it.asJsonObject }
                        ?.firstOrNull { valueAt(it, "Name")?.asString == "UVIndex" }
                        ?.let { uv -> valueAt(uv, "Value")?.let { forecast.uvIndex = it.asInt } }
                forecast.precipitationChance = maxOf(valueAt(day, "PrecipitationProbability")?.asInt ?: 0,
                        valueAt(night, "PrecipitationProbability")?.asInt ?: 0)
                forecast.precipitation = (valueAt(day, "TotalLiquid", "Value")?.asDouble ?: 0.0) +
                        (valueAt(night, "TotalLiquid", "Value")?.asDouble ?: 0.0)

                weatherForecasts.add(forecast)
            }
            return weatherForecasts.toTypedArray()
        }

        /**
         * Hours run from their start for one hour, with the times set as in DarkSkyProvider: the
         * location's time of day, kept as UTC. A missing hourly forecast yields an empty array.
         */
        private fun parseHourlyForecasts(forecast: Forecast): Array<WeatherHourlyForecast> {
            val weatherForecasts = ArrayList<WeatherHourlyForecast>()
            val tz = valueAt(forecast.location, "TimeZone", "Name")?.let { DateTimeZone.forID(it.asString) } ?: DateTimeZone.UTC
            val hourlyData = forecast.hourly ?: return weatherForecasts.toTypedArray()
            for (element in hourlyData) {
                val item = element.asJsonObject
                val time = valueAt(item, "EpochDateTime") ?: continue
                val hour = WeatherHourlyForecast()
                var date = DateTime(time.asLong * DateUtils.SECOND_IN_MILLIS, tz)
                date = date.withZoneRetainFields(DateTimeZone.UTC)
                hour.start = date.millis
                hour.end = date.plusHours(1).millis

                valueAt(item, "IconPhrase")?.let { hour.description = it.asString }
                valueAt(item, "WeatherIcon")?.let { hour.code = toWeatherCode(it.asInt) }
                valueAt(item, "Temperature", "Value")?.let { hour.temperature = it.asDouble }
                valueAt(item, "Wind", "Direction", "Degrees")?.let { hour.windDirection = it.asInt }
                valueAt(item, "Wind", "Speed", "Value")?.let { hour.windSpeed = kmhToMs(it.asDouble) }
                valueAt(item, "RelativeHumidity")?.let { hour.humidity = it.asInt }
                valueAt(item, "CloudCover")?.let { hour.cloudCover = it.asInt }
                valueAt(item, "UVIndex")?.let { hour.uvIndex = it.asInt }
                valueAt(item, "PrecipitationProbability")?.let { hour.precipitationChance = it.asInt }
                valueAt(item, "TotalLiquid", "Value")?.let { hour.precipitation = it.asDouble }

                weatherForecasts.add(hour)
            }
            return weatherForecasts.toTypedArray()
        }

        /**
         * Icon numbers 1-44; day and night variants share one code, and unknown numbers map to
         * NOT_AVAILABLE.
         */
        private fun toWeatherCode(icon: Int): WeatherCode {
            return when (icon) {
                1, 2, 5, 30, 31, 33, 34, 37 -> WeatherCode.CLEAR
                3, 4, 35, 36 -> WeatherCode.PARTLY_CLOUDY
                6, 7, 8, 38 -> WeatherCode.CLOUDY
                11 -> WeatherCode.FOGGY
                12, 13, 14, 18, 39, 40 -> WeatherCode.SHOWERS
                15, 16, 17, 41, 42 -> WeatherCode.THUNDERSTORMS
                19, 20, 21, 22, 23, 43, 44 -> WeatherCode.SNOW
                24, 25, 26, 29 -> WeatherCode.SLEET
                32 -> WeatherCode.WINDY
                else -> WeatherCode.NOT_AVAILABLE
            }
        }
    }
}
