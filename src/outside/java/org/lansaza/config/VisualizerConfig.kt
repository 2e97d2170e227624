package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.extensions.toEnum
import org.lansaza.lib.options.VisualizerRate
import org.lansaza.lib.utils.SingletonHolder
import java.util.Locale

/**
 * Configuration class for the audio visualizer
 *
 */
class VisualizerConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    /**
     * A single shared instance per process, built from the Context passed on first use.
     */
    companion object : SingletonHolder<VisualizerConfig, Context>(::VisualizerConfig) {

        const val RATE_SETTING: String = "settings_visualizer_rate"

        const val FOLLOW_PLAYER_SETTING: String = "settings_visualizer_follow_player"
    }

    override fun clearCache() {
        // Nothing is cached here
    }

    /**
     * Given an expected max rate, adjusts it using the selected value in settings
     */
    fun scaleMaxRate(maxRate: Int): Int {
        val rate = getSetting(RATE_SETTING).toEnum(VisualizerRate::class)
        return when (rate) {
            // Integer division truncates, so with maxRate 60 the results are 7 (VERY_SLOW), 15
            // (SLOW), 30 (MEDIUM) and 60 (FAST).
            VisualizerRate.VERY_SLOW -> maxRate / 8
            VisualizerRate.SLOW -> maxRate / 4
            VisualizerRate.MEDIUM -> maxRate / 2
            VisualizerRate.FAST -> maxRate
        }
    }

    /**
     * Returns true if the preferences requires to follow the player
     */
    val isFollowPlayer: Boolean
        get() = getSetting(FOLLOW_PLAYER_SETTING).toLowerCase(Locale.ROOT).toBoolean()
}
