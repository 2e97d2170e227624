/*
 * Bound service that lets a client ask for a subscription refresh and read back the cached
 * subscription list in encrypted form. onCreate builds the BillingManager that the binder's
 * refresh call uses. The read call takes the cached entries from SubscriptionStore and encrypts
 * their JSON text with DesCrypt, using the seed from SeedHelper.
 */
package org.lansaza.weather

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.JsonArray
import crypto.DesCrypt
import org.lansaza.api.weather.IKustomWeatherPluginService
import org.lansaza.lib.KLog
import org.lansaza.lib.crypto.SeedHelper

class KustomWeatherPluginService : Service() {

    /**
     * Null until onCreate, so a refresh call made before then does nothing.
     */
    private var helper: BillingManager? = null

    private val binder: IKustomWeatherPluginService.Stub =
        object : IKustomWeatherPluginService.Stub() {
            override fun L0() {
                KLog.info(TAG, "Querying subscriptions")
                helper?.refreshSubscriptions()
            }

            override fun X0(): String {
                val entries: JsonArray? =
                    SubscriptionStore.getInstance(this@KustomWeatherPluginService)
                        .cachedSubscriptions
                // With no cached entries an empty string is encrypted, and a null result from
                // encryption is returned as an empty string.
                return DesCrypt.encrypt(
                    SeedHelper.getServiceDESSeed(),
                    if (entries != null) entries.toString() else ""
                ) ?: ""
            }
        }

    override fun onCreate() {
        super.onCreate()
        KLog.info(TAG, "On create: ${toString().hashCode()}")
        helper = BillingManager(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
        KLog.info(TAG, "On destroy: ${toString().hashCode()}")
        super.onDestroy()
    }

    companion object {
        val TAG: String = KLog.tagFor(KustomWeatherPluginService::class.java)
    }
}
