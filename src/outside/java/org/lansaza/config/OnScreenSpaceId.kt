/*
 * Identifies one on-screen space by a config variant plus an integer id, and converts it to and
 * from a folder name, a 'kspace' URI and launch intent extras. Folder-name parsing returns null on
 * bad input, while URI parsing throws. fromIntent checks its extras in a fixed order.
 */
package org.lansaza.config

import android.content.Intent
import android.net.Uri
import org.lansaza.config.variants.ConfigVariants
import java.io.InvalidObjectException

data class OnScreenSpaceId(
    val presetVariant: ConfigVariants,
    val id: Int
) {
    /**
     * Zero-pads the id to six digits, so id 42 gives '<key>_000042'; longer ids are kept whole,
     * and fromFolderName reads the padded digits back as 42.
     */
    val folderName: String by lazy {
        presetVariant.key + "_" + id.toString().padStart(6, '0')
    }

    /**
     * Return the string of the URI, i.e. 'kspace://<variant key>/<id>'
     */
    override fun toString(): String {
        return toUri().toString()
    }

    /**
     * Util method to return a newly build URI for this uriId
     */
    fun toUri(): Uri {
        // The variant key becomes the authority and the id the single path segment, which fromUri
        // reads back through lastPathSegment.
        return Uri.Builder()
            .scheme(INTENT_SCHEME)
            .authority(presetVariant.key)
            .path(id.toString())
            .build()
    }

    companion object {
        private const val INTENT_SCHEME: String = "kspace"

        @JvmStatic
        fun fromFolderName(folderName: String): OnScreenSpaceId? {
            if (!folderName.contains("_")) {
                return null
            }

            val parts = folderName.split('_')
            val presetVariant = ConfigVariants.fromKey(parts[0])
            val spaceId = parts[1].toIntOrNull()

            return if (presetVariant != null && spaceId != null) {
                OnScreenSpaceId(presetVariant, spaceId)
            } else null
        }

        @JvmStatic
        @Throws(InvalidObjectException::class)
        fun fromIntent(intent: Intent): OnScreenSpaceId? {
            // A space URI extra wins over the widget id, which wins over the notification id.
            // Since -1 marks an absent int extra, an id of -1 cannot arrive this way.
            val spaceUri = intent.getStringExtra("kustom.extra.SPACE_ID")
            if (spaceUri != null) {
                return fromUri(spaceUri)
            }

            val widgetId = intent.getIntExtra("org.lansaza.extra.widgetId", -1)
            if (widgetId != -1) {
                return OnScreenSpaceId(ConfigVariants.defaultVariant(), widgetId)
            }
            val notificationId = intent.getIntExtra("org.lansaza.extra.notificationId", -1)
            if (notificationId != -1) {
                return OnScreenSpaceId(ConfigVariants.notificationVariant(), notificationId)
            }
            return null
        }

        @JvmStatic
        @Throws(InvalidObjectException::class)
        fun fromUri(uriString: String): OnScreenSpaceId {
            val uri = Uri.parse(uriString)

            // A wrong scheme fails here with IllegalArgumentException from require; a missing
            // authority or a non-numeric last segment also throws rather than returning null.
            require(uri.scheme == INTENT_SCHEME) { "Invalid scheme for uri $uri" }

            val presetVariant = ConfigVariants.fromAuthority(uri.authority!!)
            val id = uri.lastPathSegment!!.toInt()

            return OnScreenSpaceId(
                presetVariant,
                id
            )

        }

        @JvmStatic
        fun toUriString(presetVariant: ConfigVariants, id: Int): String {
            return OnScreenSpaceId(
                presetVariant,
                id
            ).toUri().toString()
        }
    }
}
