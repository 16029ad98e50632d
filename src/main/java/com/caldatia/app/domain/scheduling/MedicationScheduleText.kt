/*
 * Builds a one-line, human-readable schedule label from a ScheduleEntity. The label joins the
 * recurrence, the time of day and an optional end clause with " · ".
 */
package com.caldatia.app.domain.scheduling

import com.caldatia.app.data.local.entity.ScheduleEntity

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object MedicationScheduleText {
    /**
     * listOfNotNull drops a missing end clause. For example, EVERY_N_DAYS with interval 2, 8:30
     * and AFTER_DAYS 10 gives "Every 2 days · 8:30 AM · ends after 10 days" in an English locale.
     */
    fun label(schedule: ScheduleEntity, locale: Locale): String =
        listOfNotNull(
            recurrence(schedule),
            DateTimeFormatter.ofPattern("h:mm a", locale)
                .format(LocalTime.of(schedule.localHour, schedule.localMinute)),
            when (schedule.endMode) {
                "AFTER_DAYS" -> schedule.endAfterDays
                    ?.takeIf { it >= 1 }
                    ?.let { "ends after $it days" }
                "ON_DATE" -> endDateLabel(schedule.endLocalDate, locale)
                else -> null
            },
        ).joinToString(" · ")

    /**
     * A null interval, or one of 1 or less, falls back to "Every day". Any other recurrenceType is
     * rendered from the weekday mask.
     */
    private fun recurrence(schedule: ScheduleEntity): String =
        when (schedule.recurrenceType) {
            "EVERY_N_DAYS" -> schedule.intervalDays
                ?.takeIf { it > 1 }
                ?.let { "Every $it days" } ?: "Every day"
            "SELECTED_DATES" -> "Selected dates"
            else -> days(schedule.daysOfWeekMask)
        }

    private fun endDateLabel(raw: String?, locale: Locale): String? {
        // A null or non-ISO date string makes parse fail, and runCatching turns that into no end
        // clause at all.
        val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return null
        return "until ${DateTimeFormatter.ofPattern("MMM d, yyyy", locale).format(date)}"
    }

    // One bit per weekday, Monday in the lowest bit.
    private fun days(mask: Int): String {
        // 0b1111111 is 127, meaning all seven weekday bits are set.
        if (mask == 0b1111111) return "Every day"
        val daysOfWeek = listOf(
            1 to "Mon",
            2 to "Tue",
            4 to "Wed",
            8 to "Thu",
            16 to "Fri",
            32 to "Sat",
            64 to "Sun",
        )
        // Mask 21 (1 + 4 + 16) gives "Mon, Wed, Fri", and mask 0 gives "No days selected". Bits
        // above 64 are ignored.
        return daysOfWeek.filter { (bit) -> mask and bit != 0 }
            .map { it.second }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(", ")
            ?: "No days selected"
    }
}
