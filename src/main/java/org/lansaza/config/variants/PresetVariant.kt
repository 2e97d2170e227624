/*
 * Holds fixed settings for each preset kind: config name, folder, file extension, provider filter
 * and store search text, plus a preview ratio and two flags. Five instances are built once in the
 * companion; only three are returned by getters.
 */
package org.lansaza.config.variants

data class PresetVariant private constructor(
        private val featuredConfigName: String,
        private val folderName: String,
        private val fileExtension: String,
        private val contentProviderFilter: String,
        private val storeSearchString: String,
        private val previewRatio: String = "H,1:1",
        private val hasOpaqueBackground: Boolean = false,
        private val hasPresetBackup: Boolean = false
) {

    companion object {

        /**
         * Only widgets turn on preset backup; the preview ratio stays at the default.
         */
        private val widgetsVariant = PresetVariant("featured_kwgt", "widgets", "kwgt",
                "org.lansaza.provider.WIDGETS", "KWGT", hasPresetBackup = true)
        /**
         * Positional arguments: the ratio replaces the default and true sets hasOpaqueBackground,
         * leaving preset backup off.
         */
        private val wallpapersVariant = PresetVariant("featured_klwp", "wallpapers", "klwp",
                "org.lansaza.provider.WALLPAPERS", "KLWP", "H,9:16", true)
        private val lockscreensVariant = PresetVariant("featured_klck", "lockscreens", "klck",
                "org.lansaza.provider.LOCKSCREENS", "KLCK", "H,9:16", true)
        /**
         * Uses every default: default ratio, no opaque background, no preset backup.
         */
        private val komponentsVariant = PresetVariant("featured_komp", "komponents", "komp",
                "org.lansaza.provider.KOMPONENTS", "Kustom Komponent")
        private val notificationsVariant = PresetVariant("featured_kntf", "notifications", "kntf",
                "org.lansaza.provider.NOTIFICATIONS", "Kustom Notification")

        fun getWidgetsVariant(): PresetVariant {
            return widgetsVariant
        }

        fun getWallpapersVariant(): PresetVariant {
            return wallpapersVariant
        }

        fun getLockscreensVariant(): PresetVariant {
            return lockscreensVariant
        }
    }

}
