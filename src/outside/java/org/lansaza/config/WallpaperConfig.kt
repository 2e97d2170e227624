/*
 * Holds wallpaper settings read through the inherited LocalConfigClient getters, and one instance
 * is built from the private constructor through the companion's SingletonHolder. Boolean settings
 * are read again on every access. The refresh interval is cached in cachedRefreshMillis, and
 * clearCache must run after that setting changes for the new value to be seen. The companion also
 * launches the system live-wallpaper picker.
 */
package org.lansaza.config

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.RefreshRate
import org.lansaza.lib.utils.SingletonHolder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Configuration class for Wallpaper service
 *
 */
class WallpaperConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    val activeFlag = AtomicBoolean(true)

    private var cachedRefreshMillis: Long? = null

    companion object : SingletonHolder<WallpaperConfig, Context>(::WallpaperConfig) {

        const val NO_PARALLEL_RENDER_SETTING: String = "settings_no_parallel_render"

        const val HIDE_5SECS_SETTING: String = "settings_hide5secs"

        const val REFRESH_RATE_SETTING: String = "settings_refresh_rate"

        const val DIRECT_TOUCH_SETTING: String = "settings_direct_touch"

        /**
         * Points the picker at the service class loaded by name. If that class cannot be loaded,
         * the stack trace is printed and neither the picker nor onActivityNotFound runs. A missing
         * picker activity logs a warning and invokes the callback.
         */
        fun openWallpaperPicker(activity: Activity, requestCode: Int, onActivityNotFound: () -> Unit) {
            try {
                val intent = Intent().apply {
                    action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
                    putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(activity, Class.forName("org.lansaza.wallpaper.WpGLService"))
                    )
                }

                activity.startActivityForResult(intent, requestCode)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: ActivityNotFoundException) {
                KLog.warningWithCause(logTag(), "Wallpaper picker not found", e)
                onActivityNotFound()
            }
        }
    }

    override fun clearCache() {
        cachedRefreshMillis = null
    }

    /**
     * When nothing is stored, the BuildEnv default is turned into a string and used. Only a
     * case-insensitive "true" gives true.
     */
    val isNoParallelRender: Boolean
        get() = getString(NO_PARALLEL_RENDER_SETTING,
            BuildEnv.getWallpaperDisableParallelRenderingByDefault().toString()).equals("true",
            ignoreCase = true)

    val isHideFiveSecs: Boolean
        get() = getSetting(HIDE_5SECS_SETTING).equals("true", ignoreCase = true)

    val refreshMillis: Long
        get() {
            val cachedValue = cachedRefreshMillis
            if (cachedValue != null) {
                return cachedValue
            }
            // Maps the stored RefreshRate to its maxRefreshMillis and keeps it, so later reads
            // skip the settings lookup until clearCache.
            return getEnum(REFRESH_RATE_SETTING, RefreshRate::class).maxRefreshMillis.also {
                cachedRefreshMillis = it
            }
        }

    val isDirectTouch: Boolean
        get() = getSetting(DIRECT_TOUCH_SETTING).equals("true", ignoreCase = true)

    val isCurrentWallpaper: Boolean
        get() {
            // wallpaperInfo is null when no live wallpaper is set, so the comparison with this
            // app's package then gives false.
            val currentWallpaperPackage: String? = WallpaperManager.getInstance(context).wallpaperInfo?.packageName
            return context.packageName == currentWallpaperPackage
        }
}
