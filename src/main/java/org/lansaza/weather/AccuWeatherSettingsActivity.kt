package org.lansaza.weather

class AccuWeatherSettingsActivity : WeatherSettingsActivity() {

    override fun getName(): String = getString(R.string.aw_name)
    /**
     * No key is asked for, so no hint is given either.
     */
    override fun isApiKeyRequired(): Boolean = false
    override fun getApiKeyHint(): String? = null

}
