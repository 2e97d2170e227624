/*
 * Serves config values from Firebase Remote Config as a singleton provider. init sets up
 * analytics, a one-hour minimum fetch interval and the bundled XML defaults, the last step
 * asynchronously. Once the defaults are applied it calls fetch, which activates whatever values
 * were last fetched.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.lansaza.lib.KLog
import org.lansaza.lib.analytics.AnalyticsHelper
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.R

object FirebaseConfig : ConfigProvider {

    private fun onActivated(task: Task<Boolean>) {
        KLog.info("RemoteConfig", "Remote config active")
    }

    private fun getRemoteConfig(): FirebaseRemoteConfig {
        return FirebaseRemoteConfig.getInstance()
    }

    private fun onDefaultsApplied(task: Task<Void>) {
        KLog.info(TAG, "Remote config defaults set")
        fetch(false)
    }

    /**
     * Returns the time of the last fetch in milliseconds, not an expiry duration.
     */
    override val cacheExpiration: Long
        get() = getRemoteConfig().info.fetchTimeMillis

    /**
     * The force flag is ignored; this only activates values and does not request new ones.
     */
    override fun fetch(force: Boolean) {
        getRemoteConfig().activate().addOnCompleteListener { onActivated(it) }
    }

    override fun init(context: Context) {
        KLog.info(TAG, "Init firebase remote config")
        AnalyticsHelper.init(context)
        getRemoteConfig().setConfigSettings(FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build())
        getRemoteConfig().setDefaultsAsync(R.xml.fb_defaults)
            .addOnCompleteListener { onDefaultsApplied(it) }
    }

    override fun getString(key: String): String {
        return getRemoteConfig().getString(key)
    }


}
