package org.lansaza.weather

import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse

class DarkSkyService : WeatherService() {

    override fun handleWeatherRequest(request: WeatherRequest): WeatherResponse {
        return DarkSkyProvider.fetchWeather(this, request)
    }

    /**
     * Always reports available, with no check of keys or network.
     */
    override fun isAvailable(): Boolean {
        return true
    }

}
