/*
 * Weather service that passes each request to DarkSkyProvider with itself as the Context, requires
 * a subscription, and is always enabled.
 */
package org.lansaza.weather

import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse

class DarkSkyService : WeatherService() {

    override fun fetchWeather(request: WeatherRequest): WeatherResponse {
        return DarkSkyProvider.fetchWeather(this, request)
    }

    override fun requiresSubscription(): Boolean {
        return true
    }

    override val isEnabled: Boolean get() {
        return true
    }

}
