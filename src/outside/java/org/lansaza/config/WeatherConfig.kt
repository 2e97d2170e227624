/*
 * Reads and writes weather settings: four location slots, the selected WeatherSource and, for
 * plugin sources, a JSON-encoded WeatherPlugin. Locations are parsed lazily into a four-slot array
 * that clearCache empties and setLocation clears one slot at a time, while the source and plugin
 * are read from settings on every access. The derived properties ask the plugin when the source is
 * PLUGIN and the source itself otherwise, each with its own fallback when the plugin cannot be
 * read.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.aqi.AqSource
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.WeatherLocation
import org.lansaza.lib.options.WeatherSource
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.SingletonHolder
import org.lansaza.lib.weather.WeatherPlugin

/**
 * Configuration class for Weather data
 *
 */
class WeatherConfig private constructor (context: Context) : LocalConfigClient(context, true) {

    companion object : SingletonHolder<WeatherConfig, Context>(::WeatherConfig) {

        const val PROVIDER_SETTING: String = "settings_weather_provider"

        const val PLUGIN_SETTING: String = "settings_weather_plugin"

        const val LOCATION_SETTING: String = "settings_location"

        /**
         * Builds the per-slot key by appending the index, so index 2 gives "settings_location2".
         */
        fun getLocationKey(index: Int) = "$LOCATION_SETTING$index"
    }

    /**
     * Holds one parsed location per slot, and a null slot means it must be read from settings
     * again.
     */
    private var locations = arrayOfNulls<WeatherLocation>(4)

    override fun clearCache() {
        locations = arrayOfNulls(4)
    }

    val aqSource: AqSource
        get() = AqSource.WAQI

    /**
     * Indices at or beyond the four slots are logged and redirected to slot 0. An empty slot is
     * filled from its stored string, or from WeatherLocation.getDefault for that slot when nothing
     * is stored, so the non-null assertion holds after the fill.
     */
    fun getLocation(index: Int): WeatherLocation {
        var useIndex = index
        if (useIndex >= locations.size) {
            KLog.error(logTag(), "Invalid location index: $useIndex")
            useIndex = 0
        }
        if (locations[useIndex] == null) {
            val defaultValue = WeatherLocation.getDefault(context, useIndex)
            locations[useIndex] = getString(getLocationKey(useIndex), defaultValue)
                    .run { WeatherLocation.fromString(this) }
        }
        return locations[useIndex]!!
    }

    /**
     * Clears the cached slot before storing so the next getLocation parses the new value, and the
     * key matches getLocationKey(index).
     */
    fun setLocation(index: Int, value: String) {
        locations[index] = null
        setString(LOCATION_SETTING + index, value)
    }

    var weatherPlugin: WeatherPlugin?
        get() {
            return try {
                // With nothing stored the empty string is parsed, and any exception from parsing
                // is logged and turned into null, which the derived properties map to their plugin
                // fallbacks.
                WeatherPlugin.fromJson(getString(PLUGIN_SETTING, ""))
            } catch (e: Exception) {
                KLog.warningWithCause(logTag(), "Unable to read weather plugin info", e)
                null
            }

        }
        set(value) {
            // A null plugin is stored as an empty string.
            val plugin = value?.run {
                JsonUtils.toJson(this)
            } ?: ""
            setString(PLUGIN_SETTING, plugin)
        }

    var weatherSource: WeatherSource
        get() {
            return try {
                // An unknown or malformed stored name falls back to OWM, which is also the default
                // when nothing is stored.
                WeatherSource.valueOf(getString(PROVIDER_SETTING, WeatherSource.OWM.toString()))
            } catch (e: Exception) {
                WeatherSource.OWM
            }

        }
        set(source) = setString(PROVIDER_SETTING, source.toString())

    val isRainLikely: Boolean
        get() {
            val src = weatherSource
            // For PLUGIN the answer depends on the stored plugin being readable, and if it is not,
            // rain is reported as unlikely.
            return if (src === WeatherSource.PLUGIN) {
                val plugin = weatherPlugin
                plugin?.hasChanceOfRain() ?: false
            } else {
                src.hasChanceOfRain()
            }
        }

    val hasPrecipitation: Boolean
        get() {
            val src = weatherSource
            return if (src === WeatherSource.PLUGIN) {
                val plugin = weatherPlugin
                plugin?.hasPrecipitations() ?: false
            } else {
                src.hasPrecipitations()
            }
        }

    val hourlyStep: Int
        get() {
            val src = weatherSource
            return if (src === WeatherSource.PLUGIN) {
                val plugin = weatherPlugin
                // An unreadable plugin falls back to a step of 24.
                plugin?.hourlyStep ?: 24
            } else {
                src.hourlyStep
            }
        }

    val sourceLabel: String
        get() {
            val src = weatherSource
            return if (src === WeatherSource.PLUGIN) {
                val plugin = weatherPlugin
                // Shown as the label when the plugin cannot be read, matching the "UNKNOWN" id
                // fallback in sourceId.
                plugin?.name ?: "Plugin Error"
            } else {
                src.label(context)
            }
        }

    val sourceId: String
        get() {
            val src = weatherSource
            return if (src === WeatherSource.PLUGIN) {
                val plugin = weatherPlugin
                plugin?.id ?: "UNKNOWN"
            } else {
                src.toString()
            }
        }
}
