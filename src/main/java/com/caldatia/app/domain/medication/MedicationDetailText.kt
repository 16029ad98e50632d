/*
 * Turns stored schedule rows into display strings for a medication's detail view: the repeat
 * pattern, sorted reminder times, and start and end dates. Date fields are stored as ISO strings.
 * Any that fail to parse, and any null schedule, fall back to fixed text rather than throwing.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.ScheduleEntity
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object MedicationDetailText {
    /**
     * An interval that is null or 1 or less reads as "Every day". A weekday mask of 127 (all seven
     * bits) also reads as "Every day". Other masks are spelled out by weekdayNames.
     */
    fun repeat(schedule: ScheduleEntity?): String = when (schedule?.recurrenceType) {
        "EVERY_N_DAYS" -> schedule.intervalDays?.takeIf { it > 1 }?.let { "Every $it days" } ?: "Every day"
        "SELECTED_DATES" -> "Selected dates"
        else -> if (schedule?.daysOfWeekMask == 127) "Every day" else weekdayNames(schedule?.daysOfWeekMask ?: 0)
    }

    /**
     * Only active schedules appear, ordered by hour and then minute. For example, 13:05 prints as
     * "1:05 PM" in an English locale.
     */
    fun times(schedules: List<ScheduleEntity>, locale: Locale): List<String> =
        schedules.filter(ScheduleEntity::isActive)
            .sortedWith(compareBy(ScheduleEntity::localHour, ScheduleEntity::localMinute))
            .map { LocalTime.of(it.localHour, it.localMinute).format(DateTimeFormatter.ofPattern("h:mm a", locale)) }

    /**
     * A missing or unparseable start date gives "No start date".
     */
    fun starts(schedule: ScheduleEntity?, locale: Locale): String =
        schedule?.startLocalDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", locale))
            ?: "No start date"

    /**
     * For AFTER_DAYS, a count below 1 falls back to "No end date". For ON_DATE, a bad or missing
     * date also falls back to "No end date".
     */
    fun ends(schedule: ScheduleEntity?, locale: Locale): String = when (schedule?.endMode) {
        "AFTER_DAYS" -> schedule.endAfterDays?.takeIf { it >= 1 }?.let { "After $it days" } ?: "No end date"
        "ON_DATE" -> schedule.endLocalDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { "Until ${it.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", locale))}" }
            ?: "No end date"
        else -> "No end date"
    }

    /**
     * Bit 1 is Monday and bit 64 is Sunday, so mask 5 gives "Mon, Wed". A mask with none of these
     * bits set, such as 0, prints "Every day".
     */
    private fun weekdayNames(mask: Int): String {
        val names = listOf(1 to "Mon", 2 to "Tue", 4 to "Wed", 8 to "Thu", 16 to "Fri", 32 to "Sat", 64 to "Sun")
        return names.filter { mask and it.first != 0 }.joinToString(", ") { it.second }.ifBlank { "Every day" }
    }
}
