package org.lansaza.example

import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.lansaza.api.weather.KustomWeatherService.IWeatherService
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.stubs.server.StubApiServer
import org.lansaza.weather.AccuWeatherService
import org.lansaza.weather.DarkSkyService
import org.lansaza.weather.WeatherUndergroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// This example's own settings: its seed and the API keys its stand-in server accepts.
private const val EXAMPLE_SEED = "example-seed-16b"
private val EXAMPLE_KEYS = mapOf("data_alt_three_rnd" to "example-ds-1,example-ds-2", "data_alt_three_main" to "example-ds-app",
    "data_alt_four_rnd_12" to "example-aw-1", "data_alt_four_rnd_72" to "example-aw-2", "data_alt_four_main" to "example-aw-app")

private val HOUR = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.US).withZone(ZoneOffset.UTC)

/** A plain value encoded the way the app's remote config values are decoded, for this example's own seed. */
private fun encode(plain: String): String {
    val deflater = Deflater().apply { setInput(plain.toByteArray()); finish() }
    val buffer = ByteArray(1024)
    val text = Base64.getEncoder().encodeToString(buffer.copyOf(deflater.deflate(buffer)))
    val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(EXAMPLE_SEED.toByteArray(), "AES")) }
    val sealed = cipher.doFinal(text.padEnd((text.length + 15) / 16 * 16, ' ').toByteArray())
    return Base64.getEncoder().encodeToString(sealed).trimEnd('=').reversed()
}

/**
 * The host's part for weather: binds each weather service through its binder (as a host in another
 * process does, through the Proxy), sends a request for every "lat,lon" pair of the system property
 * `coordinates` (pairs separated by ':') and prints the response or the refusal.
 */
fun weatherRequests() {
    val source = File.createTempFile("example-remote-config", ".properties").apply { deleteOnExit() }
    source.writeText(EXAMPLE_KEYS.entries.joinToString("\n") { "${it.key}=${encode(it.value)}" })
    System.setProperty("REMOTE_CONFIG_SOURCE", source.path)
    System.setProperty("REMOTE_CONFIG_SEED", EXAMPLE_SEED)
    val server = StubApiServer(EXAMPLE_KEYS.values.flatMap { it.split(",") }).start()
    val places = System.getProperty("coordinates", "45.46,9.19").split(":")
        .map { pair -> pair.split(",").let { it[0].trim().toDouble() to it[1].trim().toDouble() } }
    try {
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
    } finally {
        server.stop()
    }
}

private fun print(lat: Double, lon: Double, response: WeatherResponse) {
    val now = response.current
    if (now.errorText != null) {
        println("$lat,$lon: ${now.errorText}")
        return
    }
    println(String.format(Locale.US, "%s,%s: %s (%s) %.1f °C, humidity %d%%, wind %.1f m/s from %d°, success %s",
        lat, lon, now.description, now.code, now.temperature, now.humidity, now.windSpeed, now.windDirection, response.isSuccess))
    response.dailyForecasts.take(3).forEachIndexed { day, it ->
        println(String.format(Locale.US, "  day %d: %s (%s) %.1f..%.1f °C, rain %d%% %.1f mm", day, it.description, it.code,
            it.temperatureMin, it.temperatureMax, it.precipitationChance, it.precipitation))
    }
    response.hourlyForecasts.take(3).forEach {
        // Hours come as the place's time of day, kept as UTC
        println(String.format(Locale.US, "  %s: %s (%s) %.1f °C, rain %d%%", HOUR.format(Instant.ofEpochMilli(it.start)),
            it.description, it.code, it.temperature, it.precipitationChance))
    }
    println("  ${response.dailyForecasts.size} days, ${response.hourlyForecasts.size} hours")
}
