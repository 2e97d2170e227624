/*
 * Wraps a default PresetVariant for each of three app kinds; each is built once with the
 * companion, and every getter returns that same shared instance.
 */
package org.lansaza.config.variants

data class AppVariant private constructor(
        private val defaultPresetVariant: PresetVariant
) {

    companion object {

        /**
         * As a data class, equality compares only the wrapped preset.
         */
        private val widgetsVariant = AppVariant(PresetVariant.getWidgetsVariant())
        private val wallpapersVariant = AppVariant(PresetVariant.getWallpapersVariant())
        private val lockscreensVariant = AppVariant(PresetVariant.getLockscreensVariant())

        fun getWidgetsVariant(): AppVariant {
            return widgetsVariant
        }

        fun getWallpapersVariant(): AppVariant {
            return wallpapersVariant
        }

        fun getLockscreensVariant(): AppVariant {
            return lockscreensVariant
        }
    }

}
