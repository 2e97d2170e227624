/*
 * Exposes the watch's interactive refresh interval, taken from the stored RefreshRate setting and
 * cached in cachedRefreshMillis after the first read. clearCache resets the cache so the next
 * access reads the setting again.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.options.RefreshRate
import org.lansaza.lib.utils.SingletonHolder

/**
 * Configuration class for Watch
 *
 */
class WatchConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    private var cachedRefreshMillis: Long? = null

    companion object : SingletonHolder<WatchConfig, Context>(::WatchConfig) {
        const val REFRESH_RATE_SETTING: String = "settings_refresh_rate"
    }

    override fun clearCache() {
        cachedRefreshMillis = null
    }

    val interactiveRefreshMillis: Long
        get() {
            val cachedValue = cachedRefreshMillis
            if (cachedValue != null) {
                return cachedValue
            }
            // Converts the stored RefreshRate through its watchInteractiveRefreshMillis field and
            // caches the result for later reads.
            return getEnum(REFRESH_RATE_SETTING, RefreshRate::class)
                .watchInteractiveRefreshMillis.also {
                    cachedRefreshMillis = it
                }
        }

}
