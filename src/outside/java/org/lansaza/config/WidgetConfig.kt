/*
 * Provides widget settings for orientation, size mode, update mode and updating while the screen
 * is off, parsing each stored enum name with a logged fallback to a default. Orientation, size
 * mode and update mode are cached per instance after first use and cleared together by clearCache,
 * while isUpdateWhenOff is read on every access. The companion lists this app's placed widget ids
 * through AppWidgetManager, keeping the last successful list in shared state. It also fetches one
 * widget's data from a content provider URI built for that widget.
 */
package org.lansaza.config

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import kotlin.jvm.JvmStatic
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.config.variants.ConfigVariants
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.WidgetOrientation
import org.lansaza.lib.options.WidgetSizeMode
import org.lansaza.lib.options.WidgetUpdateMode
import org.lansaza.lib.utils.SingletonHolder
import org.lansaza.lib.widget.WidgetData

/**
 * Kustom widget configuration helper
 *
 */
class WidgetConfig private constructor(context: Context): LocalConfigClient(context, true) {

    private var cachedUpdateMode: WidgetUpdateMode? = null
    private var cachedOrientation: Int? = null
    private var cachedSizeMode: WidgetSizeMode? = null

    companion object: SingletonHolder<WidgetConfig, Context>(::WidgetConfig) {

        const val ORIENTATION_SETTING: String = "settings_widgetorientation"

        const val UPDATE_MODE_SETTING: String = "settings_widgetupdate"

        const val SIZE_SETTING: String = "settings_widgetsize"

        const val UPDATE_WHEN_OFF_SETTING: String = "settings_updatewhenoff"

        /**
         * Holds the last successfully queried id list, shared by all callers and returned
         * unchanged when a later query throws. It is empty until the first success.
         */
        private var cachedWidgetIds: List<Int> = listOf()

        @JvmStatic
        fun queryWidgetIds(context: Context): List<Int> {
            try {
                val result = mutableListOf<Int>()
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Only providers whose package is this app's contribute ids, and the ids of every
                // matching provider are gathered in provider order.
                for (appWidgetProviderInfo in appWidgetManager.installedProviders) {
                    if (appWidgetProviderInfo?.provider?.packageName == context.packageName) {
                        for (appWidgetId in appWidgetManager.getAppWidgetIds(appWidgetProviderInfo.provider)) {
                            result.add(appWidgetId)
                        }
                    }
                }
                // Replaced only after the whole scan succeeds, so a failure partway through leaves
                // the previous list in place.
                cachedWidgetIds = result.toList()
            } catch (e: Exception) {
                KLog.errorWithCause(logTag(), "Unable to get Widget List!", e)
            }
            return cachedWidgetIds
        }

        @JvmStatic
        fun queryWidgetInfo(context: Context, appWidgetId: Int): WidgetData {
            // Identifies the widget by the widget variant and its app widget id, with "info"
            // passed as the last argument to buildUri.
            val queryUri = ConfigUris.buildUri(
                context,
                OnScreenSpaceId(
                    ConfigVariants.widgetVariant(),
                    appWidgetId
                ),
                "info"
            )
            // ContentResolver.query can return null, and the cursor is handed to
            // WidgetData.fromCursor as it is, together with the id.
            val cursor = context.contentResolver.query(Uri.parse(queryUri), null, null, null, null)
            return WidgetData.fromCursor(cursor, appWidgetId)
        }
    }

    override fun clearCache() {
        cachedOrientation = null
        cachedUpdateMode = null
        cachedSizeMode = null
    }

    val orientation: Int
        get() {
            if (cachedOrientation == null) {
                // The stored value is an enum name. An unknown name falls back to
                // WidgetOrientation.DEFAULT, which is then resolved to an Int orientation for the
                // current context and cached.
                val widgetOrientation = getString(ORIENTATION_SETTING, WidgetOrientation.DEFAULT.name)
                var settings = try {
                    WidgetOrientation.valueOf(widgetOrientation)
                } catch (e: Exception) {
                    KLog.warning(logTag(), "Cant get widget orientation setting, using default")
                    WidgetOrientation.DEFAULT
                }
                cachedOrientation = settings.getOrientation(context)
            }
            // Falls back to the current resource configuration's orientation if no cached value is
            // present after the lookup.
            return cachedOrientation ?: context.resources.configuration.orientation
        }

    val sizeMode: WidgetSizeMode
        get() {
            if (cachedSizeMode == null) {
                // A missing name resolves to LOCK, and an unrecognised one is logged and also
                // gives LOCK. The fallback is cached too, so the warning repeats only after
                // clearCache.
                val sizeSetting = getString(SIZE_SETTING, WidgetSizeMode.LOCK.name)
                cachedSizeMode = try {
                    WidgetSizeMode.valueOf(sizeSetting)
                } catch (e: Exception) {
                    KLog.warning(logTag(), "Cant get widget orientation setting, returning default")
                    WidgetSizeMode.LOCK
                }
            }
            return cachedSizeMode ?: WidgetSizeMode.LOCK
        }

    val updateMode: WidgetUpdateMode
        get() {
            if (cachedUpdateMode == null) {
                val updateModeSetting = getString(UPDATE_MODE_SETTING, WidgetUpdateMode.DEFAULT.name)
                // An unrecognised stored name is logged and replaced by DEFAULT, and that result
                // is cached until clearCache.
                cachedUpdateMode = try {
                    WidgetUpdateMode.valueOf(updateModeSetting)
                } catch (e: Exception) {
                    KLog.warning(logTag(), "Unable to get widget orientation setting, returning default")
                    WidgetUpdateMode.DEFAULT
                }
            }
            return cachedUpdateMode ?: WidgetUpdateMode.DEFAULT
        }

    val isUpdateWhenOff: Boolean
        get() = getString(UPDATE_WHEN_OFF_SETTING, null).equals("true", ignoreCase = true)
}
