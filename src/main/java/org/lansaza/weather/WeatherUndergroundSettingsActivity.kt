/*
 * Weather Underground variant: offers the API key option, reads the stored key and adds a header
 * row. Keys must be exactly 16 ASCII letters or digits; "abc123" has 6 characters and is rejected.
 */
package org.lansaza.weather

import org.apache.commons.lang3.StringUtils

class WeatherUndergroundSettingsActivity : WeatherSettingsActivity() {

    override fun getServiceName(): String {
        return getString(R.string.wu_name)
    }

    override fun getApiKey(): String {
        return SubscriptionStore.getInstance(this).getWuApiKey()
    }

    override fun supportsSubscription(): Boolean {
        return true
    }

    override fun isValidKey(apiKeyText: CharSequence?): Boolean {
        return !StringUtils.isEmpty(apiKeyText) && apiKeyText.toString().matches("[a-zA-Z0-9]{16}".toRegex())
    }

    override fun getHeaderResId(): Int {
        return R.string.weather_underground
    }
}
