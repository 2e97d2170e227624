package org.lansaza.weather

class DarkSkySettingsActivity : WeatherSettingsActivity() {

    override fun getProviderName(): String {
        return getString(R.string.ds_name)
    }

    /**
     * Keys come from the provider's own key set, so no link is offered.
     */
    override fun isApiKeyRequired(): Boolean {
        return false
    }

    override fun getApiKeyUrl(): String? {
        return null
    }

}
