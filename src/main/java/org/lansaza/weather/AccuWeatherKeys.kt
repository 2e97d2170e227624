package org.lansaza.weather

import org.lansaza.lib.firebase.RemoteAPIKeys
import org.lansaza.lib.firebase.RemoteConfigHelper

/**
 * A class that retrieves  API keys from Remote Config
 */
internal object AccuWeatherKeys {

    /**
     * We cache the keys here so we can avoid retrieving them for each request.
     */
    private var cachedKeys: RemoteAPIKeys? = null


    /**
     * Tell us what the config version is so we can determine if we should invalidate the `cachedKeys`
     */
    private var configVersion: Long = 0

    /**
     * Our accuweather keys.
     */
    @Synchronized
    fun getKeys(): RemoteAPIKeys {
        val version = RemoteConfigHelper.getLastFetchTime()
        // Rebuilds only when the version rises, so an equal or older config version keeps the
        // cached keys.
        if (cachedKeys == null || version > configVersion) {
            cachedKeys = RemoteAPIKeys.Builder()
                    .addKeys("data_alt_four_rnd_12", "rnd1", 0, 0)
                    .addKeys("data_alt_four_rnd_72", "rnd2", 0, 0)
                    .addKeys("data_alt_four_main", "app", 0, 0)
                    .build()
            // Recorded after the build, so later calls with this version reuse the cached keys.
            configVersion = version

        }
        // Not null here: either set above or set by an earlier call, and nothing resets it.
        return cachedKeys!!
    }
}
