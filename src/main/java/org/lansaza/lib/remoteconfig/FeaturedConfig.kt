/*
 * Builds lists of featured items from remote config data and caches one parsed list per registered
 * config name. Each instance decodes its named value through RemoteConfigHelper, reads the JSON
 * "entries" array into FeaturedItem objects and orders them with non-pro items first. The
 * synchronized companion holds the registered names, the cache and the last update time read from
 * RemoteConfigHelper. getConfig rebuilds every cached list whenever that time advances, and
 * canShowPackage scans all registered lists to decide whether a package may be shown.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.lansaza.lib.KLog
import org.lansaza.lib.utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap

class FeaturedConfig private constructor(config: String) {

    private val featuredItems: Array<FeaturedItem>

    val items: Array<FeaturedItem>
        get() = featuredItems


    init {
        // A null at any point in the decode, parse or "entries" lookup gives an empty array. Any
        // exception is logged and also gives an empty array, so items is never null.
        featuredItems = try {
            val json = RemoteConfigHelper.getDecodedString(config)
            val root = json?.let { JsonUtils.fromJson(it, JsonObject::class.java) }
            val data = root?.let { JsonUtils.getElement(it, "entries") }
            val entries = data?.asJsonArray
            if (entries != null) {
                KLog.infoFormatted(logTag, "Loaded %d featured %s", entries.size(), config)

                val items = ArrayList<FeaturedItem>()
                for (entry in entries) {
                    val item = JsonUtils.fromJsonElement(
                        entry,
                        FeaturedItem::class.java
                    )
                    // Entries that deserialize to null are skipped rather than failing the whole
                    // list.
                    item?.let { items.add(it) }
                }

                // sortedBy is stable, so non-pro items move ahead of pro ones and keep their order
                // within each group: pro A, free B, pro C becomes B, A, C.
                items.sortedBy { it }.toTypedArray()
            } else {
                emptyArray()
            }
        } catch (e: Exception) {
            KLog.warningWithException(logTag, "Invalid data for: $config", e)
            emptyArray()
        }

    }

    data class FeaturedItem(

        @SerializedName("pkg")
        val pkg: String? = null,

        @SerializedName("url")
        val url: String? = null,

        @SerializedName("pro")
        private val pro: Int = 0,

        @SerializedName("banner")
        val banner: String? = null,

        @SerializedName("title")
        val title: String? = null,

        @SerializedName("author")
        val author: String? = null,

        @SerializedName("devpage")
        val devpage: String? = null,

        @SerializedName("desc")
        val desc: String? = null,

        @SerializedName("icon")
        val icon: String? = null,

        @SerializedName("valid")
        private val valid: Int = 0

    ) : Comparable<FeaturedItem> {

        override fun compareTo(other: FeaturedItem): Int {
            if (other.isPro() != isPro()) {
                return if (isPro()) 1 else -1
            }

            return 0
        }

        fun isValid(): Boolean = valid > 0

        fun isPro(): Boolean {
            return pro > 0
        }
    }

    companion object {

        private val configKeys = ArrayList<String>()
        private var lastUpdate: Long = 0
        private val cache = ConcurrentHashMap<String,FeaturedConfig>()
        private val logTag = KLog.tagFor(FeaturedConfig::class.java)

        @JvmStatic
        @Synchronized
        fun registerConfig(config: String?) {
            if (!config.isNullOrBlank()) {
                if (!configKeys.contains(config)) {
                    configKeys.add(config)
                }
            }
        }

        @JvmStatic
        @Synchronized
        fun getConfig(config: String?): FeaturedConfig? {
            if (config.isNullOrBlank()) {
                return null
            }

            val now = RemoteConfigHelper.getLastUpdateTime()
            if (!configKeys.contains(config)) {
                configKeys.add(config)
            }

            // lastUpdate starts at 0, so the first call that sees an update time above 0 rebuilds
            // every registered name. The requested name was added above, so it is rebuilt too.
            if (now > lastUpdate) {
                for (key in configKeys) {
                    cache[key] = FeaturedConfig(key)
                }
                lastUpdate = now
            }
            // Covers a name that is new when no update has happened since the last rebuild.
            if (!cache.containsKey(config))
                cache[config] = FeaturedConfig(config)
            return cache[config]

        }

        /**
         * Returns false when the package is this app or is listed as a non pro featured item
         */
        @JvmStatic
        @Synchronized
        fun canShowPackage(context: Context, pkg: String?): Boolean {
            if (pkg.isNullOrBlank()) return false
            if (context.packageName == pkg) return false
            // getConfig takes the same lock again here, which is allowed because the lock is
            // reentrant. It never adds a name already in configKeys, so calling it inside this
            // loop does not modify the list being iterated.
            for (c in configKeys) {
                getConfig(c)?.let {
                    for (f in it.items) {
                        // Matching ignores case. A pro listing does not block the package; only a
                        // non-pro listing does.
                        if (f.pkg?.equals(pkg, true) == true && !f.isPro()) {
                            return false
                        }
                    }
                }

            }
            return true
        }

    }
}
