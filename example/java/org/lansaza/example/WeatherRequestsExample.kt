package org.lansaza.example

import android.content.Intent
import android.os.Looper
import java.util.Locale
import org.lansaza.api.weather.KustomWeatherService.IWeatherService
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.weather.AccuWeatherService
import org.lansaza.weather.DarkSkyService
import org.lansaza.weather.WeatherUndergroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for weather: binds each weather service through its binder (as a host in another
 * process does, through the Proxy), sends a request for every "lat,lon" pair of the system property
 * `coordinates` (pairs separated by ':') and prints the response or the refusal.
 */
fun weatherRequests() {
    val places = System.getProperty("coordinates", "45.46,9.19").split(":")
        .map { pair -> pair.split(",").let { it[0].trim().toDouble() to it[1].trim().toDouble() } }
    for (service in listOf(DarkSkyService::class.java, AccuWeatherService::class.java, WeatherUndergroundService::class.java)) {
        val binder = Robolectric.buildService(service).create().get().onBind(Intent())
        // The service's start-up work (remote config, subscription check) runs before the host's calls
        shadowOf(Looper.getMainLooper()).idle()
        val host = IWeatherService.Proxy(binder)
        println("== ${service.simpleName} (enabled: ${host.isEnabled()})")
        for ((lat, lon) in places) {
            val request = WeatherRequest().apply { latitude = lat; longitude = lon; lang = "en"; stationId = "$lat,$lon" }
            print(lat, lon, host.requestWeather(request))
        }
    }
}

private fun print(lat: Double, lon: Double, response: WeatherResponse) {
    val now = response.current
    println("$lat,$lon: " + (now.errorText ?: String.format(Locale.US, "%s %.1f °C, success %s, %d days, %d hours",
        now.description, now.temperature, response.isSuccess, response.dailyForecasts.size, response.hourlyForecasts.size)))
}
