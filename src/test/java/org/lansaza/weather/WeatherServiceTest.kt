package org.lansaza.weather

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.api.weather.KustomWeatherService
import org.lansaza.api.weather.KustomWeatherService.IWeatherService
import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.remoteconfig.encodeSeeded
import org.lansaza.lib.remoteconfig.remoteConfigSource
import org.lansaza.stubs.server.StubApiServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DarkSky keys: rnd1 "ds-bad1", rnd2 "ds-bad2", app "ds-good"; AccuWeather: rnd1 "aw-bad", rnd2 "aw-good". */
private val KEYS = mapOf("data_alt_three_rnd" to "ds-bad1,ds-bad2", "data_alt_three_main" to "ds-good",
    "data_alt_four_rnd_12" to "aw-bad", "data_alt_four_rnd_72" to "aw-good")

/**
 * The state every weather test starts from: the keys served as remote config values (a fresh
 * Firebase app, so the services' own fetch reads them), no purchase, no finished subscription check.
 */
internal fun resetWeatherState() {
    remoteConfigSource(KEYS.mapValues { encodeSeeded(it.value) })
    BillingClient.removePurchasesForTest()
    SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).run { setDebugEnabled(false); setRestored(false) }
}

/** A weather test class whose tests start from [resetWeatherState] with a purchase given. */
abstract class PaidWeatherSetup {
    @Before
    fun paid() {
        resetWeatherState()
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
    }

    @After
    fun unpaid() = BillingClient.removePurchasesForTest()
}

internal fun <T : KustomWeatherService> create(service: Class<T>): T = Robolectric.buildService(service).create().get()

/** The service bound as a host binds it, through the binder's Proxy, once its start-up work has run. */
internal fun bind(service: KustomWeatherService): IWeatherService {
    val binder = service.onBind(Intent())
    shadowOf(Looper.getMainLooper()).idle()
    return IWeatherService.Proxy(binder)
}

internal fun bind(service: Class<out KustomWeatherService>) = bind(create(service))

internal fun request(lat: Double = 45.46, lon: Double = 9.19) =
    WeatherRequest().apply { latitude = lat; longitude = lon; lang = "en"; stationId = "station" }

internal fun stubApi(vararg keys: String) = StubApiServer(keys.toList()).start().let { AutoCloseable { it.stop() } }

/** A test server on the WEATHER_API_URL port: each path prefix gets its body (others 404); it counts requests. */
internal class FixtureServer(private vararg val routes: Pair<String, String>) : AutoCloseable {
    @Volatile var hits = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), StubApiServer.portFromEnvironment()), 0)

    init {
        server.createContext("/") { exchange ->
            hits++
            val body = routes.firstOrNull { exchange.requestURI.path.startsWith(it.first) }?.second
            val bytes = (body ?: "{}").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** A DarkSky answer: one hour at 1500000000 (s) and one day per daily icon. */
internal fun darkSky(currentIcon: String = "rain", dailyIcons: List<String> = listOf("rain"), hourly: Boolean = true, timezone: String? = "Etc/GMT-2"): String {
    val values = """"temperature":12.5,"pressure":1010.5,"windBearing":200,"windSpeed":3.5,"humidity":0.537,"cloudCover":0.9,"uvIndex":2,"precipProbability":0.8,"precipIntensity":0.5"""
    val days = dailyIcons.joinToString(",") { """{"summary":"Rain all day.","icon":"$it","temperatureMin":8.0,"temperatureMax":14.0,$values}""" }
    return "{" + (if (timezone != null) """"timezone":"$timezone",""" else "") +
        """"currently":{"summary":"Light rain","icon":"$currentIcon",$values},"daily":{"data":[$days]}""" +
        (if (hourly) ""","hourly":{"data":[{"time":1500000000,"summary":"Rain","icon":"rain",$values}]}""" else "") + "}"
}

@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {

    @Before
    fun setUp() = resetWeatherState()

    @After
    fun tearDown() = BillingClient.removePurchasesForTest()

    @Test
    fun darkSkyAnswersTheHostWithTheForecast() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        stubApi("ds-good").use {
            val response = bind(DarkSkyService::class.java).requestWeather(request())
            assertTrue(response.isSuccess)
            assertNotEquals(WeatherCode.NOT_AVAILABLE, response.current.code)
            assertEquals("station", response.stationId)
            assertEquals(8, response.dailyForecasts.size)
            assertEquals(169, response.hourlyForecasts.size)
        }
    }

    @Test
    fun accuWeatherAnswersTheHostWithTenDaysAndSeventyTwoHours() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        stubApi("aw-good").use {
            val response = bind(AccuWeatherService::class.java).requestWeather(request(40.71, -74.01))
            assertTrue(response.isSuccess)
            assertNotEquals(WeatherCode.NOT_AVAILABLE, response.current.code)
            assertEquals(10, response.dailyForecasts.size)
            assertEquals(72, response.hourlyForecasts.size)
            assertEquals(3600_000L, response.hourlyForecasts[1].start - response.hourlyForecasts[0].start)
        }
    }

    @Test
    fun weatherUndergroundAnswersDiscontinuedWithoutSubscription() {
        val response = bind(WeatherUndergroundService::class.java).requestWeather(request())
        assertEquals("Weather Underground API Discontinued by IBM", response.current.errorText)
    }

    @Test
    fun unpaidRequestsAreRefusedOnceCheckedAndAGivenPurchaseLetsThemThrough() {
        stubApi("ds-good", "aw-good").use {
            val hosts = listOf(DarkSkyService::class.java, AccuWeatherService::class.java).map { bind(it) }
            hosts.forEach { assertEquals("Weather subscription expired or not valid", it.requestWeather(request()).current.errorText) }
            // Until a check has finished, requests go through
            SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).setRestored(false)
            assertNull(hosts[0].requestWeather(request()).current.errorText)
            BillingClient.givePurchaseForTest("kustom_weather_pro_year", false)
            assertNull(bind(DarkSkyService::class.java).requestWeather(request()).current.errorText)
        }
    }

    @Test
    fun exceptionInAFetchIsReportedWithTheSettingsThenRethrown() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        FixtureServer("/forecast/" to darkSky(timezone = null)).use {
            val service = bind(DarkSkyService::class.java)
            val thrown = assertThrows(NullPointerException::class.java) { service.requestWeather(request()) }
            val crashlytics = FirebaseCrashlytics.getInstance()
            // The host gets the exception across the binder, as a new one of the same type and message
            with(crashlytics.recordedExceptions.last()) { assertEquals(listOf(thrown.javaClass, thrown.message), listOf(javaClass, message)) }
            val settings = SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).getAll()
            settings.forEach { (key, value) -> assertEquals(value.toString(), crashlytics.customKeys[key]) }
        }
    }

    @Test
    fun sameCoordinatesAreAnsweredFromTheCacheWhileValidFailuresAndExpiredEntriesAreFetchedAgain() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        FixtureServer("/forecast/" to darkSky(currentIcon = "unknown")).use { api ->
            val host = bind(DarkSkyService::class.java)
            assertFalse(host.requestWeather(request()).isSuccess)
            host.requestWeather(request())
            assertEquals(2, api.hits)
        }
        FixtureServer("/forecast/" to darkSky()).use { api ->
            val service = create(DarkSkyService::class.java)
            val host = bind(service)
            host.requestWeather(request(45.46, 9.19))
            host.requestWeather(request(45.46, 9.19).apply { lang = "it" })
            assertEquals(1, api.hits)
            host.requestWeather(request(40.71, -74.01))
            assertEquals(2, api.hits)
            // The entry's five minutes are over
            val cache = WeatherService::class.java.getDeclaredField("responseCache").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST") (cache.get(service) as HashMap<String, WeatherResponse>)["45.46,9.19"] =
                WeatherResponse.Builder(WeatherInstant()).setSuccess(true).setExpiration(System.currentTimeMillis() - 1).build()
            assertTrue(host.requestWeather(request(45.46, 9.19)).dailyForecasts.isNotEmpty())
            assertEquals(3, api.hits)
        }
    }
}
