package org.lansaza.weather

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.lansaza.stubs.server.StubApiServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val SEED = "test-seed-16byte"

/** Test data: a plain value encoded the way RemoteConfigHelper decodes it, for this test's own seed. */
private fun encodeForSeed(plain: String): String {
    val deflater = Deflater().apply { setInput(plain.toByteArray()); finish() }
    val buffer = ByteArray(1024)
    val text = Base64.getEncoder().encodeToString(buffer.copyOf(deflater.deflate(buffer)))
    val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(SEED.toByteArray(), "AES")) }
    val sealed = cipher.doFinal(text.padEnd((text.length + 15) / 16 * 16, ' ').toByteArray())
    return Base64.getEncoder().encodeToString(sealed).trimEnd('=').reversed()
}

/** DarkSky keys: rnd1 "ds-bad1", rnd2 "ds-bad2", app "ds-good"; AccuWeather: rnd1 "aw-bad", rnd2 "aw-good". */
internal val KEYS = mapOf("data_alt_three_rnd" to "ds-bad1,ds-bad2", "data_alt_three_main" to "ds-good",
    "data_alt_four_rnd_12" to "aw-bad", "data_alt_four_rnd_72" to "aw-good")

/**
 * The state every weather test starts from: remote config values served from this test's own file
 * with its own seed (a fresh Firebase app, so the services' own fetch reads them), no purchase, no
 * finished subscription check.
 */
internal fun resetWeatherState() {
    val file = File.createTempFile("remote-config", ".properties").apply { deleteOnExit() }
    file.writeText(KEYS.entries.joinToString("\n") { "${it.key}=${encodeForSeed(it.value)}" })
    System.setProperty("REMOTE_CONFIG_SOURCE", file.path)
    System.setProperty("REMOTE_CONFIG_SEED", SEED)
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    BillingClient.removePurchasesForTest()
    SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).run { setDebugEnabled(false); setRestored(false) }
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
            for (service in listOf(DarkSkyService::class.java, AccuWeatherService::class.java)) {
                assertEquals("Weather subscription expired or not valid", bind(service).requestWeather(request()).current.errorText)
            }
            BillingClient.givePurchaseForTest("kustom_weather_pro_year", false)
            assertTrue(bind(DarkSkyService::class.java).requestWeather(request()).isSuccess)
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
            val settings = SubscriptionStore.getInstance(RuntimeEnvironment.getApplication()).getAll2()
            settings.forEach { (key, value) -> assertEquals(value.toString(), crashlytics.customKeys[key]) }
        }
    }

    @Test
    fun sameCoordinatesAreAnsweredFromTheCacheWhileValidAndFetchedAgainAfterExpiry() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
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

    @Test
    fun failedResponsesAreNotCached() {
        BillingClient.givePurchaseForTest("kustom_weather_pro", false)
        FixtureServer("/forecast/" to darkSky(currentIcon = "unknown")).use { api ->
            val host = bind(DarkSkyService::class.java)
            assertFalse(host.requestWeather(request()).isSuccess)
            host.requestWeather(request())
            assertEquals(2, api.hits)
        }
    }
}
