/*
 * Robolectric tests of KLog: a minimum level gates logcat output while every line from info up
 * also goes to the Crashlytics log, formatting keeps '.' as the decimal mark under a German
 * default locale, tags get a prefix after long class names are cut, and warnings at VERBOSE name
 * their caller. After each test the default locale and the KLOG, KWTR, VERBOSE setup are restored.
 */
package org.lansaza.lib

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.widget.AdvancedBottomSheetBehavior
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KLogTest {

    private val defaultLocale = Locale.getDefault()

    @After
    fun restore() {
        Locale.setDefault(defaultLocale)
        KLog.init("KLOG", "KWTR", Log.VERBOSE)
    }

    private fun logcat(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun levelGatesLogcatWhileInfoAndAboveReachTheCrashLog() {
        // An empty prefix keeps tags as given, so lines appear under "T".
        KLog.init("KLOG", "", Log.INFO)
        val crashLog = FirebaseCrashlytics.getInstance()
        // Only crash-log lines added during this test are compared.
        val before = crashLog.logs.size
        // German defaults would print a comma, so the expected "1.50" shows formatting does not
        // use the default locale.
        Locale.setDefault(Locale.GERMANY)

        KLog.debug("T", "debug %d", 1)
        KLog.info("T", "info")
        KLog.infoFormatted("T", "%.2f", 1.5)
        // the log property of the logging tag lets nothing through below ASSERT, so minLevel decides
        ShadowLog.setLoggable("KLOG", Log.ASSERT)
        KLog.setLevel(Log.ERROR)
        KLog.warning("T", "warn")
        KLog.error("T", "error")
        // Debug is below INFO and warn below the new ERROR level, so logcat shows three lines
        // while the crash log keeps all four as "X/tag message".
        assertEquals(listOf(Log.INFO to "info", Log.INFO to "1.50", Log.ERROR to "error"), logcat("T"))
        assertEquals(listOf("I/T info", "I/T 1.50", "W/T warn", "E/T error"), crashLog.logs.drop(before))

        KLog.setLevel(Log.DEBUG)
        KLog.debug("T", "%s=%.1f", "x", 2.25)
        KLog.verbose("T", "hidden")
        // A %d pattern with a String argument fails to format and is reported as a warning under
        // the KLOG tag; verbose stays below DEBUG, and 2.25 printed as 2.3.
        KLog.debug("T", "%d", "not a number")
        assertEquals(Log.DEBUG to "x=2.3", logcat("T").last())
        assertEquals(Log.WARN to "Format error", logcat("KLOG").first())
    }

    @Test
    fun tagsArePrefixedAfterLongNamesAreCut() {
        KLog.init("KLOG", "KWTR", Log.VERBOSE)
        // The prefix goes in front of the simple class name.
        assertEquals("KWTRKLog", KLog.tagFor(KLog::class.java))
        // 27 letters: the first 22 are kept
        assertEquals("KWTRAdvancedBottomSheetBeh", KLog.tagFor(AdvancedBottomSheetBehavior::class.java))
        // A null class gives an empty tag.
        assertEquals("", KLog.tagFor(null))
    }

    private fun warnFromHere() = KLog.warning("C", "where")

    @Test
    fun verboseWarningsNameTheirCallers() {
        KLog.setLevel(Log.VERBOSE)
        warnFromHere()
        val message = logcat("C").single().second
        // At VERBOSE a bracketed caller position starting with this file's name is appended, and
        // the whole message splits into four at ", ".
        assertTrue(message, message.startsWith("where [KLogTest.kt:"))
        assertEquals(4, message.split(", ").size)

        KLog.setLevel(Log.DEBUG)
        warnFromHere()
        // At DEBUG the message is left without a position.
        assertEquals("where", logcat("C").last().second)
    }
}
