/*
 * On startup the app initialises Firebase, turns on Crashlytics collection, sets up KLog at
 * verbose level, then registers the crash handler through CrashHelper.
 */
package org.lansaza.weather

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.lansaza.lib.KLog

class WeatherApp : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        KLog.init("KLOG", "KWTR", Log.VERBOSE)
        CrashHelper.registerHandler(this)
    }
}
