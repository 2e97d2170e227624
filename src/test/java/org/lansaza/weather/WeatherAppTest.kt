package org.lansaza.weather

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.KLog
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherAppTest {

    @Test
    fun appStartSetsUpFirebaseCrashCollectionAndKLog() {
        // What an earlier start in this JVM left is taken back, then the app starts again
        FirebaseApp.clearInstancesForTest()
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        Thread.setDefaultUncaughtExceptionHandler(null)
        KLog.init("", "", 6)
        RuntimeEnvironment.getApplication().onCreate()

        assertEquals(RuntimeEnvironment.getApplication(), FirebaseApp.getInstance().applicationContext)
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
        assertEquals("KWTRWeatherApp", KLog.tagFor(WeatherApp::class.java))
        assertTrue(KLog.isVerboseEnabled())
    }
}
