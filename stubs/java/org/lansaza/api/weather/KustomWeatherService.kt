// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the base of a
// weather service that the host binds. Its binder takes a WeatherRequest from the host, hands it to
// handleWeatherRequest and sends the WeatherResponse back; calls and answers are marshalled through
// Parcels as an AIDL interface would do (Stub on the service side, Proxy on the host side).
package org.lansaza.api.weather

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse

abstract class KustomWeatherService : Service() {

    /**
     * Whether this service can answer requests; the host reads it through the binder.
     */
    open val isEnabled: Boolean
        get() = true

    /**
     * Answers one request of the host.
     */
    abstract fun handleWeatherRequest(request: WeatherRequest): WeatherResponse

    private val binder = object : IWeatherService.Stub() {
        override fun requestWeather(request: WeatherRequest): WeatherResponse {
            return this@KustomWeatherService.handleWeatherRequest(request)
        }

        override fun isEnabled(): Boolean {
            return this@KustomWeatherService.isEnabled
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The calls between the host and a weather service. Transaction codes follow the order of the
     * methods.
     */
    interface IWeatherService : IInterface {

        fun requestWeather(request: WeatherRequest): WeatherResponse

        fun isEnabled(): Boolean

        abstract class Stub : Binder(), IWeatherService {

            init {
                attachInterface(this, DESCRIPTOR)
            }

            override fun asBinder(): IBinder {
                return this
            }

            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                when (code) {
                    INTERFACE_TRANSACTION -> {
                        reply!!.writeString(DESCRIPTOR)
                        return true
                    }
                    TRANSACTION_REQUEST_WEATHER -> {
                        data.enforceInterface(DESCRIPTOR)
                        val request = WeatherRequest.CREATOR.createFromParcel(data)
                        val response = requestWeather(request)
                        reply!!.writeNoException()
                        response.writeToParcel(reply, 0)
                        return true
                    }
                    TRANSACTION_IS_ENABLED -> {
                        data.enforceInterface(DESCRIPTOR)
                        val enabled = isEnabled()
                        reply!!.writeNoException()
                        reply.writeInt(if (enabled) 1 else 0)
                        return true
                    }
                }
                return super.onTransact(code, data, reply, flags)
            }

            companion object {
                const val DESCRIPTOR = "org.lansaza.api.weather.IWeatherService"
                const val TRANSACTION_REQUEST_WEATHER = IBinder.FIRST_CALL_TRANSACTION
                const val TRANSACTION_IS_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1

                /**
                 * The service itself when it lives in this process, else a Proxy that marshals the
                 * calls.
                 */
                @JvmStatic
                fun asInterface(obj: IBinder?): IWeatherService? {
                    if (obj == null) {
                        return null
                    }
                    val local = obj.queryLocalInterface(DESCRIPTOR)
                    if (local is IWeatherService) {
                        return local
                    }
                    return Proxy(obj)
                }
            }
        }

        /**
         * The host side: every call is written to a Parcel and sent through the binder.
         */
        class Proxy(private val remote: IBinder) : IWeatherService {

            override fun asBinder(): IBinder {
                return remote
            }

            override fun requestWeather(request: WeatherRequest): WeatherResponse {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR)
                    request.writeToParcel(data, 0)
                    remote.transact(Stub.TRANSACTION_REQUEST_WEATHER, data, reply, 0)
                    reply.readException()
                    return WeatherResponse.CREATOR.createFromParcel(reply)
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun isEnabled(): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR)
                    remote.transact(Stub.TRANSACTION_IS_ENABLED, data, reply, 0)
                    reply.readException()
                    return reply.readInt() != 0
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }
}
