/*
 * A settings screen for the AccuWeather service that declares no subscription support and no API
 * key.
 */
package org.lansaza.weather

class AccuWeatherSettingsActivity : WeatherSettingsActivity() {

    override fun getServiceName(): String = getString(R.string.aw_name)
    override fun supportsSubscription(): Boolean = false
    override fun getApiKey(): String? = null

}
