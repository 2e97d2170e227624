package org.lansaza.weather

import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.gson.JsonArray
import crypto.DesCrypt
import java.util.UUID
import org.lansaza.lib.crypto.SeedHelper
import org.lansaza.lib.utils.JsonUtils

class SubscriptionStore private constructor(context: Context) {

    private val prefs: Lazy<SharedPreferences> = lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    private val prefs2: SharedPreferences
        get() = prefs.value

    private fun getString3(key: String, defaultValue: String): String? {
        return prefs2.getString(key, defaultValue)
    }

    private fun putString2(key: String, value: String) {
        prefs2.edit().putString(key, value).apply()
    }

    fun getAll2(): Map<String, *> = prefs2.all

    var cachedSubscriptions: JsonArray?
        get() {
            val data = getString3(SUB_CACHE_KEY, "")
            return if (data.isNullOrBlank()) {
                null
            } else DesCrypt.decrypt(SeedHelper.getServiceDESSeed(), data)?.let {
                JsonUtils.fromJson(it, JsonArray::class.java)
            }
        }
        set(subs) {
            val json = if (subs == null) null else JsonUtils.toJson(subs)
            val data = json?.let { DesCrypt.encrypt(SeedHelper.getServiceDESSeed(), json) } ?: ""
            putString2(SUB_CACHE_KEY, data)
        }

    val isRestored: Boolean
        get() = !getString3(RESTORED_KEY, "").isNullOrBlank()

    @Synchronized
    fun getOrCreateUserGuid(): String {
        var guid = getString3(USER_GUID_KEY, "")
        if (guid.isNullOrEmpty()) {
            guid = UUID.randomUUID().toString()
            putString2(USER_GUID_KEY, guid)
        }
        return guid
    }

    fun getWuApiKey(): String = getString3(WU_API_KEY_KEY, "") ?: ""


    val isDebugEnabled: Boolean
        get() = DEBUG_ON_VALUE == getString3(DEBUG_KEY, "")

    fun setRestored(restored: Boolean) = putString2(RESTORED_KEY, if (restored) "true" else "")

    fun setDebugEnabled(enabled: Boolean) {
        putString2(DEBUG_KEY, if (enabled) DEBUG_ON_VALUE else DEBUG_OFF_VALUE)
        setRestored(true)
    }

    fun isSku(value: String?): Boolean {
        return SUB_SKUS.contains(value)
    }

    fun hasUsedSub(): Boolean {
        return !getString3(USE_SUB_KEY, "").isNullOrBlank()
    }

    fun setWuApiKey(value: String) {
        putString2(WU_API_KEY_KEY, value)
    }

    fun setUseSub(used: Boolean) {
        putString2(USE_SUB_KEY, if (used) "true" else "")
    }

    fun isApiKeyInvalid(): Boolean = !getString3(WU_API_KEY_INVALID_KEY, "").isNullOrBlank()

    fun setApiKeyInvalid(invalid: Boolean) = putString2(WU_API_KEY_INVALID_KEY, if (invalid) "true" else "")

    companion object {

        const val cacheTimeoutMs = (1000 * 60 * 5 // 5 minutes
                ).toLong()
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

        private val productParams = QueryProductDetailsParams.newBuilder()
                .setProductList(SUB_SKUS.map { sku -> QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("subs").build() })
                .build()

        @Synchronized
        fun getInstance(context: Context): SubscriptionStore {
            if (instance == null) {
                SubscriptionStore.instance = SubscriptionStore(context)
            }
            return instance!!
        }

        fun getSkus() = SUB_SKUS

        fun getProductParams() = productParams
    }
}
