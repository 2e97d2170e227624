/*
 * Checks the two Firebase reporting helpers. Analytics events are read back from the log lines
 * under the FirebaseAnalytics tag and parsed into a parameter map, so the assertions compare plain
 * maps. The Crashlytics test reports one exception before init and one after. It then inspects the
 * recorded exceptions, the custom keys and the latest toast, and restores the default
 * uncaught-exception handler that init replaces.
 */
package org.lansaza.lib.firebase

import android.content.Context
import android.os.Looper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportingTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The params of the event logged by [build]'s helper, as the analytics stand-in received them. */
    private fun event(build: AnalyticsEventHelper.() -> AnalyticsEventHelper): Map<String, String> {
        AnalyticsEventHelper(app, "provider_update").setItemId("ds").build().logEvent()
        // Takes the newest matching line, as each call appends another to the log.
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.last { it.startsWith("event provider_update") }
        // A line such as 'event provider_update {item_id=ds, group_id=ds_}' becomes the map
        // item_id→ds, group_id→ds_.
        return logged.substringAfter("{").substringBefore("}").split(", ").associate { it.substringBefore("=") to it.substringAfter("=") }
    }

    @Test
    fun analyticsEventsCarryTheOutcomeInTheTransactionId() {
        // The expected transaction id joins part of the key reversed, the lower-cased type and ok
        // or ko, e.g. 'abcd1234efgh' with PRO and success gives '4321_pro_ok'.
        assertEquals(mapOf("item_id" to "ds", "item_name" to "ds", "group_id" to "ds_", "transaction_id" to "4321_pro_ok"),
            event { setTransactionKey("abcd1234efgh", "PRO").setSuccess(true) })
        assertEquals("4321_app_ko", event { setTransactionKey("abcd1234", "App").setSuccess(false) }["transaction_id"])
        assertEquals("21_app", event { setTransactionKey("abcd12", "app") }["transaction_id"])
        assertFalse("transaction_id" in event { this })
        assertEquals("user property weather_provider=ds", ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)
    }

    @Test
    fun silentReportsCarryMemoryFiguresAndExtrasOnceEnabled() {
        val helper = object : CrashlyticsHelper() {
            override fun getExtras(context: Context) = mapOf("settings_units" to "metric")
        }
        val crashLog = FirebaseCrashlytics.getInstance()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val early = IllegalStateException("before init")
        val late = IllegalStateException("after init")
        try {
            // Reported before init, so it is expected to be left out of the recorded exceptions.
            helper.handleSilentException(app, early)
            helper.init(app, true, true)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() !== previousHandler)
            helper.handleSilentException(app, late)
        } finally {
            // Restored in finally so the handler installed by init cannot leak into later tests,
            // even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(early in crashLog.recordedExceptions)
        assertTrue(late in crashLog.recordedExceptions)
        val keys = crashLog.customKeys
        assertEquals("metric", keys["settings_units"])
        // Custom keys are strings; used plus available memory must add up to the runtime's maximum
        // heap.
        assertEquals(Runtime.getRuntime().maxMemory(), keys["used_memory"]!!.toLong() + keys["available_memory"]!!.toLong())
        assertEquals("after init", ShadowToast.getTextOfLatestToast())
    }
}
