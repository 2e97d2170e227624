/*
 * Identifies weather data providers and their fixed capabilities: forecast days, hourly span and
 * step, rain and precipitation support, and plugin need. PLUGIN takes its label from WeatherConfig
 * and has no capability entries, so the three numeric getters throw for it. Instances cross
 * Parcels as their ordinal.
 */
package org.lansaza.lib.options

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import org.lansaza.config.WeatherConfig
import org.lansaza.lib.utils.LabelProvider

enum class WeatherSource : LabelProvider, Parcelable {
    OWM,
    YAHOO,
    YRNO,
    DARKSKY,
    ACCU,
    WEATHERBIT,
    WILLY,
    PLUGIN;

    override fun label(context: Context): String {
        return if (this == PLUGIN) {
            WeatherConfig.getInstance(context).sourceLabel
        } else {
            super.label(context)
        }
    }

    fun getExtraInfo(context: Context): String {
        // WILLY is the only entry with extra information; every other one returns an empty string.
        return if (this == WILLY) "available only in Australia, falls back to WeatherBit outside" else ""
    }

    fun hasChanceOfRain(): Boolean {
        return this == DARKSKY || this == ACCU || this == WEATHERBIT || this == WILLY
    }

    fun hasPrecipitations(): Boolean {
        return this == YRNO || this == OWM || this == DARKSKY || this == ACCU || this == WEATHERBIT || this == WILLY
    }

    fun requiresPlugin(): Boolean {
        // The same four providers are the ones that report chance of rain.
        return this == DARKSKY || this == ACCU || this == WEATHERBIT || this == WILLY
    }

    val forecastDays: Int
        get() {
            // PLUGIN reaches the else branch and throws IllegalArgumentException, so check for it
            // before reading this or the next two values.
            when (this) {
                OWM -> return 14
                YAHOO,
                ACCU -> return 10
                YRNO,
                WILLY -> return 7
                DARKSKY -> return 8
                WEATHERBIT -> return 16
                else -> throw IllegalArgumentException("Provider not supported")
            }
        }

    val hourlyForecast: Int
        get() {
            when (this) {
                OWM -> return 120
                // YAHOO and WILLY return 0 both here and for hourlyStep.
                YAHOO,
                WILLY -> return 0
                YRNO,
                DARKSKY,
                WEATHERBIT -> return 48
                ACCU -> return 72
                else -> throw IllegalArgumentException("Provider not supported")
            }
        }

    val hourlyStep: Int
        get() {
            when (this) {
                OWM -> return 3
                YAHOO,
                WILLY -> return 0
                YRNO,
                DARKSKY,
                ACCU,
                WEATHERBIT -> return 1
                else -> throw IllegalArgumentException("Provider not supported")
            }
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the ordinal is written, so reordering or inserting constants changes what a stored
        // parcel decodes to.
        dest.writeInt(this.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherSource> = object : Parcelable.Creator<WeatherSource> {
            // Indexes values() with the ordinal read from the parcel; an out-of-range number
            // throws ArrayIndexOutOfBoundsException.
            override fun createFromParcel(source: Parcel): WeatherSource = WeatherSource.values()[source.readInt()]
            override fun newArray(size: Int): Array<WeatherSource?> = arrayOfNulls(size)
        }
    }
}
