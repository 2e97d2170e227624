package org.lansaza.weather

import android.util.Log
import f.A
import f.D
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.getLogTag
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

object WeatherUtils {

    private val client : A

    init {

        val builder = A.a_2()

        // Route requests through the "https_proxy" environment variable (host:port) when set
        builder.a(System.getenv("https_proxy")?.let { proxyUrl ->
            proxyUrl.replace(Regex(".*://"), "")
                .split(':')
                ?.takeIf { it.size >= 2 }
                ?.let {
                    val port = it[1].toIntOrNull() ?: 8080
                    KLog.info(getLogTag(), "Setting proxy to ${it[0]}:port")
                    Proxy(Proxy.Type.HTTP, InetSocketAddress(it[0], port))
                }
        })
        client = builder.a()
    }

    internal fun createMessageResponse(message: String, cached: Boolean): WeatherResponse {
        return WeatherResponse.Builder(
                WeatherInstant().apply { a(message) }
        ).a(cached).a(0L).a()
    }

    internal fun downloadJson(realUri: String, logUri: String): String? {
        // Only logUri is ever logged; realUri goes to the request alone.
        Log.i(getLogTag(), "Downloading: $logUri")
        var result: String? = null
        val request = D.a_2()
                .b(realUri)
                .a()

        try{
            client.a(request).execute().let {
                // Throwing here lands in the catch below, so a false it.l() returns null like any
                // other failure.
                if (!it.l()) throw IOException("Unexpected code $it")
                result = it.e()!!.h()
            }
        } catch (exc: Exception) {
            Log.e(getLogTag(), "Unable to get JSON from server: $logUri", exc)
        }
        return result
    }

}
