/*
 * Orders weekdays Monday first and converts that order to Joda's ISO day numbers (Monday = 1), to
 * a day offset, and from the default Calendar's first day of the week.
 */
package org.lansaza.lib.options

import android.content.Context
import java.util.Calendar
import org.joda.time.LocalDate
import org.lansaza.lib.utils.LabelProvider

enum class DayOfWeek : LabelProvider {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * (7 - ordinal) % 7 maps MONDAY to 0, TUESDAY to 6 and SUNDAY to 1.
     */
    val dayOfWeekOffset: Int
        get() = (7 - ordinal) % 7

    override fun label(context: Context): String {
        return LocalDate().withDayOfWeek(ordinal + 1).dayOfWeek().asText
    }

    companion object {
        private fun dayForIndex(index: Int): DayOfWeek {
            return DayOfWeek.values()[index % 7]
        }

        // Maps Calendar's first day (SUNDAY = 1) to this enum's index (MONDAY = 0)
        private fun getFirstDayIndex(): Int {
            // For example SUNDAY (1) gives (1 + 5) % 7 = 6, and MONDAY (2) gives 0.
            return (Calendar.getInstance().firstDayOfWeek + 5) % 7
        }

        val firstDay: DayOfWeek
            get() = dayForIndex(getFirstDayIndex())
    }

}
