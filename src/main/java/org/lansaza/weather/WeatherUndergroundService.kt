package org.lansaza.weather

import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse

/**
 * Weather Underground service, which now only answers that the API is discontinued
 */
class WeatherUndergroundService : WeatherService() {

    override fun requiresSubscription(): Boolean {
        return false
    }

    override fun fetchWeather(request: WeatherRequest): WeatherResponse {
        // Every request gets this message response. Since no subscription is needed, the
        // subscription check never blocks it.
        return WeatherApi.createErrorResponse("Weather Underground API Discontinued by IBM", true)
    }
}
