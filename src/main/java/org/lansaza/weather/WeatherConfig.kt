/*
 * Process-wide settings store backed by a private SharedPreferences file, where every value is
 * kept as a string. Boolean flags are written as "true" or "" and read back as non-blank or blank.
 * The store also defines the subscription product ids and the billing query built from them. It
 * keeps a subscription cache encrypted with DesCrypt using a seed from SeedHelper, and lazily
 * creates a persistent random user id. obtain() is the only way to get the single instance.
 */
package org.lansaza.weather

import android.content.Context
import android.content.SharedPreferences
import crypto.DesCrypt
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.gson.JsonArray
import org.apache.commons.lang3.StringUtils
import org.lansaza.lib.crypto.SeedHelper
import org.lansaza.lib.utils.JsonUtils
import java.util.UUID

class WeatherConfig private constructor(context: Context) {
    /**
     * The preferences file is opened on the first read or write, not at construction.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        const val cacheDurationMillis = 5 * 60 * 1000L

        /**
         * Keeps the Context from the first obtain call; Contexts passed on later calls are
         * ignored.
         */
        private var INSTANCE: WeatherConfig? = null

        private const val preferencesName = "config"

        private const val debugPrefKey = "skudebug"
        private const val debugOnValue = "adsouoiudsaddsaoius"
        private const val debugOffValue = "asodoqwieopqwieqwop"
        private const val wuApiKeyPrefKey = "wu_api_key"
        private const val userGuidKey = "user_guid"
        private const val useSubKey = "use_sub"
        private const val subRestoredKey = "sub_restored"
        private const val subCacheKey = "sub_cache"

        val skus = listOf(
            "kustom_weather_pro",
            "kustom_weather_pro_year"
        )

        /**
         * Built once when the companion initialises, with every id in `skus` queried as a "subs"
         * product.
         */
        val billingParams: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                skus.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("subs").build()
                }
            )
            .build()

        /**
         * Synchronized on the companion, so concurrent first calls still create only one instance.
         */
        @Synchronized
        fun obtain(context: Context): WeatherConfig {
            var instance = INSTANCE
            if (instance == null) {
                instance = WeatherConfig(context)
                INSTANCE = instance
            }
            return instance
        }
    }

    val allPreferences: Map<String, *> get() = preferences.all

    /**
     * A stored blank string gives null. Otherwise the value is decrypted with the service seed and
     * parsed as a JsonArray, which reverses setSubCache.
     */
    fun getSubCache(): JsonArray? {
        return getStringPref(subCacheKey, "")?.let {
            if (it.isBlank()) null else DesCrypt.decrypt(SeedHelper.getServiceDESSeed(), it)
        }?.let { JsonUtils.fromJson(it, JsonArray::class.java) }
    }

    fun isSubscribed(): Boolean {
        return !StringUtils.isBlank(getStringPref(useSubKey, ""))
    }

    /**
     * Synchronized so that two threads cannot each generate and store a different id. The first
     * call creates and saves a random UUID, and later calls return that same UUID.
     */
    @Synchronized
    fun getUserGuid(): String {
        var id = getStringPref(userGuidKey, "")
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            putStringPref(userGuidKey, id)
        }
        return id
    }

    fun getWuApiKey(): String {
        return getStringPref(wuApiKeyPrefKey, "") ?: ""
    }

    /**
     * Only the exact debugOnValue string counts; a missing key, debugOffValue or any other string
     * gives false.
     */
    fun isDebugEnabled() = debugOnValue == getStringPref(debugPrefKey, "")

    fun isSubRestored() = !StringUtils.isBlank(getStringPref(subRestoredKey, ""))

    fun isSkuValid(sku: String?): Boolean {
        return skus.contains(sku)
    }

    /**
     * A null value is stored as "", which getSubCache reads back as null.
     */
    fun setSubCache(value: JsonArray?) {
        val json = value?.let { JsonUtils.toJson(value) }
        val encJson = json?.let { DesCrypt.encrypt(SeedHelper.getServiceDESSeed(), it) }
        putStringPref(subCacheKey, encJson ?: "")
    }

    fun setDebugEnabled(value: Boolean) {
        putStringPref(debugPrefKey, if (value) debugOnValue else debugOffValue)
        // Both enabling and disabling debug also mark the subscription as restored.
        setSubRestored(true)
    }

    fun setSubRestored(value: Boolean) {
        putStringPref(subRestoredKey, if (value) "true" else "")
    }

    fun setUseSub(value: Boolean) {
        putStringPref(useSubKey, if (value) "true" else "")
    }

    fun setWuApiKey(value: String) {
        putStringPref(wuApiKeyPrefKey, value)
    }

    private fun getStringPref(key: String, def: String) = preferences.getString(key, def)

    /**
     * apply() writes to disk in the background and reports no failure to the caller.
     */
    private fun putStringPref(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
