/*
 * A process-wide store over one private SharedPreferences file for subscription state: cached
 * subscriptions, restore and debug flags, a user GUID and API key fields. Most flags are saved as
 * "true" or an empty string, and any non-blank value reads as set. Cached subscriptions are
 * written as JSON passed through DesCrypt with the SeedHelper service seed. setDebugEnabled also
 * marks the store restored, and that is the flag RestoreWaiter polls.
 */
package org.lansaza.weather

import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.gson.JsonArray
import crypto.DesCrypt
import java.util.UUID
import org.lansaza.lib.crypto.SeedHelper
import org.lansaza.lib.utils.JsonUtils

/**
 * Built only through getInstance. The context from the first call is captured by the lazy
 * preferences lambda, and later contexts are ignored.
 */
class SubscriptionStore private constructor(context: Context) {

    private val lazyPrefs: Lazy<SharedPreferences> = lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    private val prefs: SharedPreferences
        get() = lazyPrefs.value

    private fun getString(key: String, defaultValue: String): String? {
        return prefs.getString(key, defaultValue)
    }

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getAll(): Map<String, *> = prefs.all

    var cachedSubscriptions: JsonArray?
        get() {
            // A blank stored value or a failed decrypt yields null instead of an empty array.
            val data = getString(SUB_CACHE_KEY, "")
            return if (data.isNullOrBlank()) {
                null
            } else DesCrypt.decrypt(SeedHelper.getServiceDESSeed(), data)?.let {
                JsonUtils.fromJson(it, JsonArray::class.java)
            }
        }
        set(subs) {
            // Setting null stores an empty string, which the getter reads back as null.
            val json = if (subs == null) null else JsonUtils.toJson(subs)
            val data = json?.let { DesCrypt.encrypt(SeedHelper.getServiceDESSeed(), json) } ?: ""
            putString(SUB_CACHE_KEY, data)
        }

    val isRestored: Boolean
        get() = !getString(RESTORED_KEY, "").isNullOrBlank()

    @Synchronized
    fun getOrCreateUserGuid(): String {
        // Synchronized so that two first callers on this instance cannot each create and store a
        // different GUID.
        var guid = getString(USER_GUID_KEY, "")
        if (guid.isNullOrEmpty()) {
            guid = UUID.randomUUID().toString()
            putString(USER_GUID_KEY, guid)
        }
        return guid
    }

    fun getWuApiKey(): String = getString(WU_API_KEY_KEY, "") ?: ""


    val isDebugEnabled: Boolean
        get() = DEBUG_ON_VALUE == getString(DEBUG_KEY, "")

    fun setRestored(restored: Boolean) = putString(RESTORED_KEY, if (restored) "true" else "")

    fun setDebugEnabled(enabled: Boolean) {
        putString(DEBUG_KEY, if (enabled) DEBUG_ON_VALUE else DEBUG_OFF_VALUE)
        // Saving either debug value also counts as a restore.
        setRestored(true)
    }

    fun isSku(value: String?): Boolean {
        return SUB_SKUS.contains(value)
    }

    fun hasUsedSub(): Boolean {
        return !getString(USE_SUB_KEY, "").isNullOrBlank()
    }

    fun setWuApiKey(value: String) {
        putString(WU_API_KEY_KEY, value)
    }

    fun setUseSub(used: Boolean) {
        putString(USE_SUB_KEY, if (used) "true" else "")
    }

    fun isApiKeyInvalid(): Boolean = !getString(WU_API_KEY_INVALID_KEY, "").isNullOrBlank()

    fun setApiKeyInvalid(invalid: Boolean) = putString(WU_API_KEY_INVALID_KEY, if (invalid) "true" else "")

    companion object {

        const val cacheTimeoutMs = (1000 * 60 * 5).toLong() // 5 minutes
        private const val PREFS_NAME = "config"
        private const val SUB_CACHE_KEY = "sub_cache"
        private const val RESTORED_KEY = "sub_restored"
        private const val USER_GUID_KEY = "user_guid"
        private const val WU_API_KEY_KEY = "wu_api_key"
        private const val WU_API_KEY_INVALID_KEY = "wu_api_key_invalid"
        private const val USE_SUB_KEY = "use_sub"
        private const val DEBUG_KEY = "skudebug"
        private const val DEBUG_ON_VALUE = "adsouoiudsaddsaoius"
        private const val DEBUG_OFF_VALUE = "asodoqwieopqwieqwop"

        private var instance: SubscriptionStore? = null

        private val SUB_SKUS = listOf("kustom_weather_pro", "kustom_weather_pro_year")

        // Built once when the class loads; it requests both SKUs as subscription products.
        private val productParams = QueryProductDetailsParams.newBuilder()
                .setProductList(SUB_SKUS.map { sku -> QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("subs").build() })
                .build()

        @Synchronized
        fun getInstance(context: Context): SubscriptionStore {
            // Synchronized, so concurrent first calls create exactly one instance.
            if (instance == null) {
                instance = SubscriptionStore(context)
            }
            return instance!!
        }

        fun getSkus() = SUB_SKUS

        fun getProductParams() = productParams
    }
}
