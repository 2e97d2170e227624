/*
 * Answers each weather request from a cache keyed by coordinates when possible, and otherwise
 * calls the subclass's fetchWeather. A subscription check comes first: when the subclass requires
 * a subscription, the billing client made in onCreate is connected, and a restored store without
 * the debug flag gets an error response. Only successful responses are cached, after expired
 * entries are purged. onCreate must run before any request to a subscription-requiring subclass,
 * since the client is asserted non-null.
 */
package org.lansaza.weather

import org.lansaza.api.weather.KustomWeatherService
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.KLog
import org.lansaza.lib.firebase.RemoteConfigHelper

private val TAG: String = KLog.tagFor(WeatherService::class.java)

abstract class WeatherService : KustomWeatherService() {

    // Maps "latitude,longitude" text to the last successful response; every read and write happens
    // inside synchronized(responseCache).
    private val responseCache = HashMap<String, WeatherResponse>()

    // Null until onCreate, so the !! in handleWeatherRequest throws if a subscription-requiring
    // request comes earlier.
    private var subscriptionClient : BillingManager? = null

    /*
    Whether requests to this service need a valid subscription.
     */
    protected abstract fun requiresSubscription(): Boolean

    protected abstract fun fetchWeather(request: WeatherRequest): WeatherResponse

    override fun handleWeatherRequest(request: WeatherRequest): WeatherResponse {
        val weatherConfig = SubscriptionStore.getInstance(this)

        // Ensure we have a client & bound
        if (requiresSubscription()) {
            subscriptionClient!!.ensureConnected()
        }

        // Refuses only when a subscription is required, the store is restored and debug is off;
        // nothing is fetched or cached in that case.
        if (requiresSubscription() && weatherConfig.isRestored && !weatherConfig.isDebugEnabled) {
            KLog.warning(TAG, "Subscription required but not available")
            return WeatherApi.createErrorResponse("Weather subscription expired or not valid", true)
        }

        val currentTime = System.currentTimeMillis()

        // Latitude 1.5 and longitude 2.25 give "1.5,2.25", so only exactly equal coordinates share
        // an entry.
        val key = String.format("%s,%s", request.getLatitude(), request.getLongitude())
        synchronized(responseCache) {
            // Return cached response (if still valid)
            if (responseCache.containsKey(key)) {
                val response = responseCache[key]
                // An entry is still served at the exact millisecond of validUntil; stale entries
                // stay in the map until the next successful fetch purges them.
                if (response != null && response.getValidUntil() >= currentTime) {
                    KLog.debug(TAG, "Cached response still valid")
                    // We'll use the cached
                    return response
                }
            }
        }

        // Runs on every cache miss, with false, whereas onCreate passes true.
        RemoteConfigHelper.fetchConfig(false)

        // Call derived worker
        try {
            val response = fetchWeather(request)
            if (response.isSuccess()) {
                synchronized(responseCache) {
                    // Clean up expired cache
                    val toRemove = ArrayList<String>()
                    for (cachedKey in responseCache.keys) {
                        val cached = responseCache[cachedKey]
                        if (cached == null || cached.getValidUntil() <= currentTime) {
                            toRemove.add(cachedKey)
                        }
                    }
                    for (removeMe in toRemove) {
                        responseCache.remove(removeMe)
                    }
                    // Add to cache
                    responseCache.put(key, response)
                }


            }
            // Unsuccessful responses are returned uncached, so the next request for the same place
            // fetches again.
            return response

        } catch (e: Exception) {
            // Reported and then rethrown, so the caller still sees the failure.
            CrashHelper.handleSilentException(this, e)
            throw e
        }

    }

    override fun onCreate() {
        super.onCreate()
        RemoteConfigHelper.fetchConfig(true)

        // Start the subscription client
        subscriptionClient = BillingManager(this)
    }

    override fun onDestroy() {
        subscriptionClient?.disconnect()
        super.onDestroy()
    }

}
