/*
 * Checks the option enums: each WidgetUpdateMode's draw interval and delay under given device
 * conditions, the day-of-week offsets with the locale's first day and labels, the language labels
 * and locales, and that both vibrating tap feedbacks vibrate. Tests that change the default locale
 * rely on the @After hook to undo it.
 */
package org.lansaza.lib.options

import android.os.Vibrator
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.options.WidgetUpdateMode.WidgetUpdateModeOptions
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OptionsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new instance, so this is the locale in force before that test changed
     * anything; restoreLocale puts it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * One [minimum draw interval, default draw delay] pair per mode, in values() order.
     */
    private fun timings(options: WidgetUpdateModeOptions) =
        WidgetUpdateMode.values().map { listOf(it.getMinDrawInterval(options), it.getDefaultDrawDelay(options)) }

    @Test
    fun widgetUpdateTimingsFollowTheActiveMode() {
        // DEFAULT, SLOW, SMART, FAST
        assertEquals(listOf(listOf(5000, 500), listOf(30000, 2000), listOf(5000, 500), listOf(500, 100)),
            timings(WidgetUpdateModeOptions(visible = true)))
        // With urgent, charging and low battery together, DEFAULT drops to 2000/250 and SMART to
        // FAST's 500/100, while SLOW stays at 30000/2000.
        assertEquals(listOf(listOf(2000, 250), listOf(30000, 2000), listOf(500, 100), listOf(500, 100)),
            timings(WidgetUpdateModeOptions(visible = true, urgent = true, charging = true, batteryLow = true)))
        // Power save pulls DEFAULT and SMART to SLOW's timing; only FAST keeps 500/100.
        assertEquals(listOf(listOf(30000, 2000), listOf(30000, 2000), listOf(30000, 2000), listOf(500, 100)),
            timings(WidgetUpdateModeOptions(visible = true, powerSave = true)))
        // Charging without visible = true: every mode expects 15000/1000.
        assertTrue(timings(WidgetUpdateModeOptions(charging = true)).all { it == listOf(15000, 1000) })

        val playing = WidgetUpdateModeOptions(visible = true, playing = true)
        val next = WidgetUpdateMode.values().map { it.getNextUpdateMillis(playing) }
        // Only a range is checked, from 1 up to the mode's cap (60 s for SLOW, 1 s for FAST), and
        // the failure message prints all four values.
        listOf(5000, 60000, 5000, 1000).forEachIndexed { i, interval -> assertTrue("$next", next[i] in 1..interval) }
    }

    @Test
    fun daysOfWeekCountToMondayAndFollowTheLocale() {
        assertEquals(listOf(0, 6, 5, 4, 3, 2, 1), DayOfWeek.values().map { it.dayOfWeekOffset })
        // firstDay and the labels follow the default locale, so each assertion sets it first.
        Locale.setDefault(Locale.US)
        assertEquals(DayOfWeek.SUNDAY, DayOfWeek.firstDay)
        assertEquals(listOf("Monday", "Sunday"), listOf(DayOfWeek.MONDAY, DayOfWeek.SUNDAY).map { it.label(app) })
        Locale.setDefault(Locale.FRANCE)
        assertEquals(DayOfWeek.MONDAY, DayOfWeek.firstDay)
        assertEquals("mercredi", DayOfWeek.WEDNESDAY.label(app))
    }

    @Test
    fun languagesHaveLabelsAndLocales() {
        Locale.setDefault(Locale.US)
        assertEquals(listOf("Auto", "Chinese traditional", "Portuguese", "Turkish"),
            listOf(Language.AUTO, Language.CHINESE_TRADITIONAL, Language.PORTOGUESE, Language.TURKISH).map { it.label(app) })
        assertEquals(Locale.TRADITIONAL_CHINESE, Language.CHINESE_TRADITIONAL.locale)
        Locale.setDefault(Locale.GERMANY)
        assertEquals(Locale.GERMANY, Language.AUTO.locale)
    }

    @Test
    fun tapFeedbackPatternsHaveVibratingTime() {
        // The shadow keeps the pattern of the latest vibrate call, which is read after each
        // execute.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        for (feedback in listOf(TapFeedback.VIBRATE, TapFeedback.VIBRATE_LIGHT)) {
            feedback.execute(app)
            // odd entries of a pattern are the vibrating durations
            assertTrue("$feedback", vibrator.pattern.filterIndexed { i, _ -> i % 2 == 1 }.sum() > 0)
        }
    }
}
