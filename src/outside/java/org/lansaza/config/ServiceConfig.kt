/*
 * Holds service and notification settings in one shared instance built from a Context. It reads
 * string values through the inherited getStringSetting and caches the parsed notify mode and
 * visibility until clearCache resets them. Companion helpers query system state: battery
 * optimization, notification listener access and whether a service class is running. Those checks
 * feed the rules that decide whether the notification must be shown, including forcing it on when
 * the build needs a foreground service and the app is still battery optimized.
 */
package org.lansaza.config

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import java.util.Locale
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.me
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.options.NetworkRefreshRate
import org.lansaza.lib.options.NotifyMode
import org.lansaza.lib.options.NotifyVisibility
import org.lansaza.lib.utils.OptimizationIntents
import org.lansaza.lib.utils.SingletonHolder

class ServiceConfig private constructor(c: Context) : LocalConfigClient(c, localDriver = true) {

    companion object : SingletonHolder<ServiceConfig, Context>(::ServiceConfig) {

        const val NOTIFICATION_ID = 1

        const val NOTIFY_MODE_KEY = "settings_notifymode"

        const val NOTIFY_VISIBILITY_KEY = "settings_notifyvisibility"

        const val WEATHER_REFRESH_KEY = "settings_weather_refresh"

        /**
         * Returns false when the PowerManager call throws, so a failed check never triggers the
         * battery prompt or a forced notification.
         */
        fun isBatteryOptimized(context: Context): Boolean {
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
            } catch (e: Exception) {
                KLog.e(me, "Unable to check battery optimization settings", e)
                return false
            }
        }

        @JvmStatic
        fun hasNotificationAccess(context: Context): Boolean {
            //check if context can read notifications
            val enabledListeners = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            // The setting lists enabled listener components, and a substring match on the package
            // name counts any of this app's listeners. When the setting is null, the method
            // reports access as granted.
            if (enabledListeners != null) {
                return enabledListeners.contains(context.packageName)
            }


            return true
        }

        @JvmStatic
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Compares the fully qualified class name against every running service that
                // ActivityManager reports; any exception is logged and reported as not running.
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.name == service.service.className) {
                        return true
                    }
                }
            } catch (e: Exception) {
                KLog.e(me, "Unable to check if service is running", e)
            }
            return false
        }

        fun shouldPromptBatteryOptimization(context: Context): Boolean {
            // Both conditions are required: builds that do not need a foreground service never
            // prompt, whatever the optimization state.
            return BuildEnv.requiresForegroundService && isBatteryOptimized(context)
        }

        fun openBatteryOptimizationSettings(context: Context) {
            try {
                // The toast is shown only after startActivity succeeds; if no activity handles the
                // intent, the exception message is shown instead.
                context.startActivity(OptimizationIntents.batteryOptimizationSettings())
                Toast.makeText(context, R.string.notification_disable_optimization, Toast.LENGTH_LONG).show()
            } catch (e: ActivityNotFoundException) {
                KLog.d(me, "Unable to open Android Battery Optimization Settings", e)
                context.showToast(e.localizedMessage, duration = Toast.LENGTH_SHORT)
            }

        }
    }

    /**
     * Formatted with Locale.US so the id is the package name plus '.notification' on every device
     * locale.
     */
    private val notificationChannelId = String.format(
        Locale.US,
        "%s.notification",
        context.packageName
    )
    private var notifyMode: NotifyMode? = null
    private var notifyVisibility: NotifyVisibility? = null
    private val defaultTimeout = 15000
    private val serviceProcessName by lazy {
        context.getString(R.string.process_service)
    }

    override fun clearCache() {
        notifyMode = null
        notifyVisibility = null
    }

    fun getNotificationChannelId(): String = notificationChannelId

    fun getNetworkRefreshRate(): Long {
        return try {
            // The stored string must match a NetworkRefreshRate constant name, with 'M120' as the
            // default; any unknown name falls back to one hour.
            NetworkRefreshRate.valueOf(getStringSetting(WEATHER_REFRESH_KEY, "M120")).refreshInMillis
        } catch (e: IllegalArgumentException) {
            KLog.w(me, "Unable to get network refresh rate, returning default")
            AlarmManager.INTERVAL_HOUR
        }
    }

    fun getDefaultRefreshInterval() = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    fun getNotifyMode(): NotifyMode {
        // Parsed once and kept until clearCache. A stored DISABLED is replaced by AUTO while
        // shouldPromptBatteryOptimization is true, and an unparsable value also becomes AUTO.
        if (notifyMode == null) {
            val defaultValue = NotifyMode.AUTO
            val notifyModeStr = getStringSetting(NOTIFY_MODE_KEY, defaultValue.toString())
            var newNotifyMode: NotifyMode
            try {
                newNotifyMode = NotifyMode.valueOf(notifyModeStr)
                if (newNotifyMode == NotifyMode.DISABLED && shouldPromptBatteryOptimization(context)) {
                    // If the user has disabled the notification, but we have battery optimizations, we should force the notification
                    // to be enabled
                    newNotifyMode = defaultValue
                }
            } catch (e: Exception) {
                KLog.w(me, "Unable to get notify mode setting")
                newNotifyMode = defaultValue
            }

            notifyMode = newNotifyMode
        }
        return notifyMode ?: NotifyMode.AUTO
    }

    fun getNotifyVisibility(): NotifyVisibility {
        // Same caching pattern as getNotifyMode, with HIDE_ON_LOCK_SCREEN as both the default and
        // the fallback for unknown names; no battery rule applies here.
        if (notifyVisibility == null) {
            val defaultValue =
                NotifyVisibility.HIDE_ON_LOCK_SCREEN
            val notifyVisibilityStr = getStringSetting(NOTIFY_VISIBILITY_KEY, defaultValue.toString())
            try {
                notifyVisibility = NotifyVisibility.valueOf(notifyVisibilityStr)
            } catch (e: Exception) {
                KLog.w(me, "Unable to get notify visibility setting")
                notifyVisibility = defaultValue
            }

        }
        return notifyVisibility ?: NotifyVisibility.HIDE_ON_LOCK_SCREEN
    }

    fun getNotificationTimeout(): Int = defaultTimeout

    fun getServiceProcessName(): String = serviceProcessName

    /**
     * For example, mode AUTO in a release build with notification access granted yields false,
     * while mode DISABLED always yields false.
     */
    fun shouldShowNotification(): Boolean =
        // Shown if always on; otherwise, unless disabled, in debug always-foreground mode
        // or when notification access is missing and battery optimization needs a fix
        getNotifyMode() == NotifyMode.ALWAYS || (getNotifyMode() != NotifyMode.DISABLED && ((BuildEnv.isDebug() && DebugConfig.getInstance(
                context
            )
                .isAlwaysForeground) || (!hasNotificationAccess(
                context
            ) && needsBatteryOptimizationFix())))

    /**
     * Combines an API level 26 check with the same two conditions as
     * shouldPromptBatteryOptimization, so on older releases it is always false.
     */
    fun needsBatteryOptimizationFix(): Boolean =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && BuildEnv.requiresForegroundService
                && isBatteryOptimized(context))

}
