/*
 * Holds one shared OkHttpClient, built once when the object is first used, plus helpers that fetch
 * JSON text and wrap messages as WeatherResponse objects. downloadJson blocks the calling thread
 * and turns every failure into null.
 */
package org.lansaza.weather

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

object WeatherUtils {

    private val client : OkHttpClient

    init {

        val builder = OkHttpClient.Builder()

        // Route requests through the "https_proxy" environment variable (host:port) when set
        builder.proxy(System.getenv("https_proxy")?.let { proxyUrl ->
            proxyUrl.replace(Regex(".*://"), "")
                .split(':')
                .takeIf { it.size >= 2 }
                ?.let {
                    val port = it[1].toIntOrNull() ?: 8080
                    KLog.info(TAG, "Setting proxy to ${it[0]}:port")
                    Proxy(Proxy.Type.HTTP, InetSocketAddress(it[0], port))
                }
        })
        client = builder.build()
    }

    /**
     * The message is stored as the instant's error text, with a timestamp of 0.
     */
    internal fun createMessageResponse(message: String, success: Boolean): WeatherResponse {
        return WeatherResponse.Builder(
                WeatherInstant().apply { setErrorText(message) }
        ).setSuccess(success).setTimestamp(0L).build()
    }

    /**
     * realUri is the address fetched; logUri appears only in log messages.
     */
    internal fun downloadJson(realUri: String, logUri: String): String? {
        Log.i(TAG, "Downloading: $logUri")
        var result: String? = null
        val request = Request.Builder()
                .url(realUri)
                .build()

        try{
            client.newCall(request).execute().use {
                // Throwing here closes the response and lands in the catch below, so a false
                // it.isSuccessful returns null like any other failure.
                if (!it.isSuccessful) throw IOException("Unexpected code $it")
                result = it.body!!.string()
            }
        } catch (exc: Exception) {
            Log.e(TAG, "Unable to get JSON from server: $logUri", exc)
        }
        return result
    }

}
