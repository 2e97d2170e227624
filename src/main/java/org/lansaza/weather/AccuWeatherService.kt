/*
 * A weather service that is always enabled, always reports needing a subscription, and passes each
 * fetch request, along with itself, to AccuWeatherProvider.
 */
package org.lansaza.weather

import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse

class AccuWeatherService : WeatherService() {

    override val isEnabled: Boolean
        get() = true

    override fun requiresSubscription(): Boolean {
        return true
    }

    override fun fetchWeather(request: WeatherRequest): WeatherResponse {
        return AccuWeatherProvider.fetchWeather(this, request)
    }
}
