/*
 * Keeps billing flags in a shared BillingConfig built from a Context through SingletonHolder.
 * Provider settings are stored under keys built from the lowercased provider name. Pro status is
 * one of two marker strings written by setPro, and isNotPro compares it against PRO_MARKER.
 * isDebugUnlocked builds on isNotPro and BuildEnv, and the device checks read only
 * android.os.Build fields.
 */
package org.lansaza.config

import android.content.Context
import android.os.Build
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.SingletonHolder

class BillingConfig private constructor(c: Context) : LocalConfigClient(c, true) {

    override fun k() { }

    /**
     * A provider "Foo" maps to settings_provider_foo, the same key setProviderSetting writes, so
     * the provider name's letter case does not matter.
     */
    fun getProviderSetting(provider: String): String? {
        return i("settings_provider_${provider.toLowerCase()}")
    }

    private val isForcedOff : Boolean
        get() = false

    /**
     * Build.MODEL must equal one of these strings exactly, so a model with any suffix or other
     * spelling gives false.
     */
    private val isKnownTestDevice : Boolean
        get() = when (Build.MODEL) {
            "Pixel 2 XL",
            "ANE-LX1",
            "Nexus 6P",
            "SM-A125F", // A12
            "Redmi 7A" -> true // Xiaomi
            else -> false
        }

    /**
     * Returns true on the first fingerprint or model match; otherwise the result comes from the
     * manufacturer, brand-and-device and product checks.
     */
    private val isEmulator : Boolean
        get() {
            Build.FINGERPRINT.run {
                if (startsWith("generic")
                        || startsWith("Android/sdk_")
                        || startsWith("google/sdk_")
                        || contains("emulator")
                        || startsWith("unknown")) return true
            }
            Build.MODEL.run {
                if (contains("google_sdk")
                        || contains("Emulator")
                        || contains("Android SDK built for x86")) return true // For x86-based older emulators

            }
            return (Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT)
        }

    private val isLicenseCheckEnabled : Boolean
        get() = true

    /**
     * Checked in order: isForcedOff returns false first; then BuildEnv.getAlwaysPro() or a
     * disabled license check gives true; otherwise the result is whether h returns PRO_MARKER for
     * SKU_DEBUG_KEY, with "" as its fallback.
     */
    val isNotPro : Boolean
        get() {
            if (isForcedOff) return false
            return if (BuildEnv.getAlwaysPro() || !isLicenseCheckEnabled) true else {
                PRO_MARKER == h(SKU_DEBUG_KEY, "")
            }
        }

    val isDebugUnlocked : Boolean
        get() = !isNotPro || BuildEnv.getAdsSupported()

    fun setProviderSetting(provider: String, state: String) {
        l("settings_provider_${provider.toLowerCase()}", state)
    }

    /**
     * Stores a marker string rather than a boolean, and only PRO_MARKER is matched in isNotPro.
     */
    fun setPro(isPro: Boolean) {
        l(SKU_DEBUG_KEY, if (isPro) PRO_MARKER else NOT_PRO_MARKER)
    }

    companion object : SingletonHolder<BillingConfig, Context>(::BillingConfig) {
        private const val SKU_DEBUG_KEY = "skudebug"
        private const val PRO_MARKER = "asdjlasdkljaskdlasj"
        private const val NOT_PRO_MARKER = "asodoqwieopqwieqwop"
        const val IS_NOT_PRO_KEY = "settings_debug_is_not_pro"
        const val CHECK_LICENSE_KEY = "settings_debug_check_license"
    }
}
