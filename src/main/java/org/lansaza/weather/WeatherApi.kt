package org.lansaza.weather

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherDailyForecast
import org.lansaza.api.weather.model.WeatherHourlyForecast
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.firebase.APIKeys

object WeatherApi {

    private val httpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        val proxy = System.getenv("https_proxy")
            ?.let { Regex(".*://").replace(it, "") }
            ?.split(':')
            ?.takeIf { it.size >= 2 }
            ?.let { parts ->
                val port = parts[1].toIntOrNull() ?: 8080
                KLog.warning(TAG, "Setting proxy to ${parts[0]}:port")
                Proxy(Proxy.Type.HTTP, InetSocketAddress(parts[0], port))
            }
        // Send every request to the scheme, host and port of "WEATHER_API_URL" when set; path and query stay
        System.getenv("WEATHER_API_URL")?.toHttpUrlOrNull()?.let { api ->
            builder.addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme(api.scheme).host(api.host).port(api.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
        httpClient = builder.proxy(proxy).build()
    }

    fun downloadJson(realUri: String, logUri: String): String? {
        Log.i(TAG, "Downloading: $logUri")
        val request = Request.Builder().url(realUri).build()
        return try {
            // use closes the response, also when the status is not a success.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")

                response.body?.string()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to get JSON from server: $logUri", e)
            null
        }
    }

    /**
     * Tries each key of a provider's key set until [request] gives a result; null once the set
     * yields no further key. The key set is a cached shared instance, so every fetch calls reset()
     * before reading its first key, holding the set's lock so concurrent fetches don't move each
     * other's position.
     */
    fun <T> requestWithKeys(providerKeys: APIKeys, request: (apiKey: String, groupId: String) -> T?): T? {
        synchronized(providerKeys) {
            providerKeys.reset()
            var apiKey: String? = providerKeys.getApiKey()
            while (apiKey != null) {
                val result = request(apiKey, providerKeys.groupId)
                if (result != null) {
                    return result
                }
                apiKey = providerKeys.getApiKeyOrCreate(false)
            }
            return null
        }
    }

    /**
     * A parsed forecast with its success flag, valid for five minutes. Success needs a known
     * current condition code and at least one daily entry; hourly data may be empty.
     */
    fun createForecastResponse(stationId: String?, current: WeatherInstant, daily: Array<WeatherDailyForecast>,
                               hourly: Array<WeatherHourlyForecast>): WeatherResponse {
        val success = (current.code != WeatherCode.NOT_AVAILABLE && daily.size != 0)
        return WeatherResponse.Builder(current)
                .setStationId(stationId)
                .setDailyForecasts(daily)
                .setHourlyForecasts(hourly)
                .setSuccess(success)
                .setExpiration(System.currentTimeMillis() + 5 * 60 * DateUtils.SECOND_IN_MILLIS)
                .build()
    }

    fun createErrorResponse(message: String, success: Boolean): WeatherResponse {
        val now = WeatherInstant()
        now.errorText = message
        return WeatherResponse.Builder(now).setSuccess(success).setTimestamp(0L).build()
    }

    fun validateSubscription(context: Context, subscription: JsonObject): Boolean {
        return try {
            val reqCmd = Request.Builder()
                .url("https://backend.example/api/validate/subscription")
                .header(
                    "x-kustom-session",
                    SubscriptionStore.getInstance(context).getOrCreateUserGuid()
                )
                .header(
                    "x-kustom-sku-token",
                    subscription.get("purchaseToken").asString
                )
                .header("x-kustom-sku-pkg", subscription.get("packageName").asString)
                .header("x-kustom-sku-name", subscription.get("productId").asString)
                .build()

            val response = httpClient.newCall(reqCmd).execute()
            if (response.isSuccessful) {
                KLog.info(TAG, "Subscription valid: ${subscription.get("productId")}")
                true
            } else if (response.code == 401) {
                KLog.warning(TAG, "Expired subscription")
                false
            } else {
                KLog.warning(TAG, "Unable to connect to the backend")
                true
            }
        } catch (e: Exception) {
            KLog.warningWithException(TAG, "Unable to validate subscription", e)
            true
        }
    }
}
