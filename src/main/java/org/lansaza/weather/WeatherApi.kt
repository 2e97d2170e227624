package org.lansaza.weather

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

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
                KLog.warning(logTag(), "Setting proxy to ${parts[0]}:port")
                Proxy(Proxy.Type.HTTP, InetSocketAddress(parts[0], port))
            }
        httpClient = builder.proxy(proxy).build()
    }

    fun downloadJson(realUri: String, logUri: String): String? {
        Log.i(logTag(), "Downloading: $logUri")
        val request = Request.Builder().url(realUri).build()
        return try {
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            response.body?.string()
        } catch (e: Exception) {
            Log.e(logTag(), "Unable to get JSON from server: $logUri", e)
            null
        }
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
                .a(
                    "x-kustom-session",
                    SubscriptionStore.getInstance(context).userGuid
                )
                .a(
                    "x-kustom-sku-token",
                    subscription.get("purchaseToken").asString
                )
                .a("x-kustom-sku-pkg", subscription.get("packageName").asString)
                .a("x-kustom-sku-name", subscription.get("productId").asString)
                .build()

            val response = httpClient.newCall(reqCmd).execute()
            if (response.isSuccessful) {
                KLog.info(logTag(), "Subscription valid: ${subscription.get("productId")}")
                true
            } else if (response.code == 401) {
                KLog.warning(logTag(), "Expired subscription")
                false
            } else {
                KLog.warning(logTag(), "Unable to connect to the backend")
                true
            }
        } catch (e: Exception) {
            KLog.warningWithThrowable(logTag(), "Unable to validate subscription", e)
            true
        }
    }
}
