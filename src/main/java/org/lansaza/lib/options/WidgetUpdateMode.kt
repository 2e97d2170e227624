/*
 * Chooses widget redraw and refresh timings from a requested mode and the current widget and
 * device state. Each timing method first resolves the requested mode into an active one from the
 * options flags, then maps that active mode to milliseconds. A widget that is not visible gets
 * fixed, longer values in every case.
 */
package org.lansaza.lib.options

import org.lansaza.lib.utils.LabelProvider

/**
 * Set the widget update mode.
 */
enum class WidgetUpdateMode : LabelProvider {
    DEFAULT,
    SLOW,
    SMART,
    FAST;

    fun requiresBatteryState(): Boolean = this == SMART

    fun requiresMusicState(): Boolean = this == DEFAULT || this == SMART

    /**
     * SMART becomes FAST while charging, SLOW under power save or low battery, and otherwise
     * DEFAULT. DEFAULT drops to SLOW only under power save. Charging is checked first, so it wins
     * over a low battery.
     */
    private fun getActiveMode(options: WidgetUpdateModeOptions): WidgetUpdateMode {
        if (this == DEFAULT && options.powerSave) {
            return SLOW
        }
        if (this == SMART && options.charging) {
            return FAST
        }
        return if (this == SMART && (options.powerSave || options.batteryLow)) {
            SLOW
        } else {
            if (this == SMART) DEFAULT else this
        }
    }

    fun getMinDrawInterval(options: WidgetUpdateModeOptions): Int {
        val activeMode = getActiveMode(options)
        if (!options.visible) {
            return 15000
        }
        return if (activeMode == FAST) {
            500
        } else if (activeMode == DEFAULT) {
            if (options.urgent) 2000 else 5000
        } else {
            30000
        }
    }

    fun getDefaultDrawDelay(options: WidgetUpdateModeOptions): Int {
        if (!options.visible) {
            return 1000
        }
        val activeMode = getActiveMode(options)
        return if (activeMode == FAST) {
            100
        } else if (activeMode == DEFAULT) {
            if (options.urgent) 250 else 500
        } else {
            2000
        }
    }

    fun getNextUpdateMillis(options: WidgetUpdateModeOptions): Int {
        val activeMode = getActiveMode(options)
        val time = System.currentTimeMillis()
        var interval: Long = 60000
        if (options.visible) {
            if (activeMode == FAST) {
                interval = 1000
            } else if (activeMode == DEFAULT && options.playing) {
                interval = 5000
            }
        }
        // Waits until the next whole multiple of the interval on the wall clock. For example, time
        // 12300 with interval 5000 gives 5000 - 2300 = 2700.
        return (interval - time % interval).toInt()
    }

    data class WidgetUpdateModeOptions(
        var playing: Boolean = false,
        var visible: Boolean = false,
        var urgent: Boolean = false,
        var charging: Boolean = false,
        var batteryLow: Boolean = false,
        var powerSave: Boolean = false
    )
}
