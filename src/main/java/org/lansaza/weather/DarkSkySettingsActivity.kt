/*
 * Settings screen that takes its name from a string resource and reports no subscription support
 * and no API key.
 */
package org.lansaza.weather

class DarkSkySettingsActivity : WeatherSettingsActivity() {

    override fun getServiceName(): String {
        return getString(R.string.ds_name)
    }

    override fun supportsSubscription(): Boolean {
        return false
    }

    override fun getApiKey(): String? {
        return null
    }

}
