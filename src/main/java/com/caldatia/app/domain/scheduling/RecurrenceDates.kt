/*
 * Expands a schedule's recurrence rule into its next trigger times as epoch milliseconds, working
 * in the schedule's own time zone. triggerInstants parses the start date, resolves an end window,
 * then dispatches by recurrence type to one expander per type. Weekly schedules with no start date
 * and an open end take a separate legacy path. Each expander walks local dates in ascending order,
 * turns each into an instant at the schedule's local hour and minute, and passes it to accept,
 * which keeps at most count unique instants strictly after the reference time.
 */
package com.caldatia.app.domain.scheduling

import com.caldatia.app.data.local.entity.ScheduleEntity
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Pure, time-zone-explicit recurrence expansion. */
object RecurrenceDates {
    fun triggerInstants(
        schedule: ScheduleEntity,
        selectedLocalDates: List<String>,
        fromEpochMillis: Long,
        count: Int,
    ): List<Long> {
        val zone = ZoneId.of(schedule.timezoneId)
        if (isLegacyWeekly(schedule)) {
            // The legacy loop has no day cap and ends only when count results are found, so an
            // empty mask would make it loop forever.
            require(schedule.daysOfWeekMask != 0)
            return legacyWeekly(schedule, zone, fromEpochMillis, count)
        }
        // A start date that is present but cannot be parsed yields no triggers, while a missing
        // start date stays null and expansion continues.
        val start = schedule.startLocalDate?.let(::parseDate) ?: if (schedule.startLocalDate == null) null else return emptyList()
        val window = resolveWindow(schedule, start)
        if (window is Window.Impossible) return emptyList()
        return when (schedule.recurrenceType) {
            "WEEKLY_MASK" -> weekly(schedule, zone, start, window, fromEpochMillis, count)
            "EVERY_N_DAYS" -> everyNDays(schedule, zone, start, window, fromEpochMillis, count)
            "SELECTED_DATES" -> selectedDates(
                schedule, zone, start, window, selectedLocalDates, fromEpochMillis, count,
            )
            else -> emptyList()
        }
    }

    private fun isLegacyWeekly(schedule: ScheduleEntity): Boolean =
        schedule.recurrenceType == "WEEKLY_MASK" &&
            schedule.startLocalDate == null &&
            schedule.endMode == "NONE"

    private fun legacyWeekly(
        schedule: ScheduleEntity,
        zone: ZoneId,
        fromEpochMillis: Long,
        count: Int,
    ): List<Long> {
        val result = mutableListOf<Long>()
        // Starts on the reference day itself; accept drops that day's time if it is not after the
        // reference instant.
        var date = Instant.ofEpochMilli(fromEpochMillis).atZone(zone).toLocalDate()
        while (result.size < count) {
            if (ScheduleDays.includes(schedule.daysOfWeekMask, date.dayOfWeek)) {
                accept(result, instant(date, schedule, zone), fromEpochMillis, count)
            }
            date = date.plusDays(1)
        }
        return result
    }

    private fun weekly(
        schedule: ScheduleEntity,
        zone: ZoneId,
        start: LocalDate?,
        window: Window,
        fromEpochMillis: Long,
        count: Int,
    ): List<Long> {
        if (schedule.daysOfWeekMask == 0) return emptyList()
        val result = mutableListOf<Long>()
        val referenceDate = Instant.ofEpochMilli(fromEpochMillis).atZone(zone).toLocalDate()
        // Starts from whichever is later, the start date or the reference day.
        var date = if (start != null && start.isAfter(referenceDate)) start else referenceDate
        var checked = 0
        // One matching weekday gives at least one hit per week, so this caps the scan with two
        // weeks of slack; for example, count 3 allows 35 days.
        val maxDays = count * 7L + 14L
        while (result.size < count && checked < maxDays) {
            checked++
            if (start != null && date.isBefore(start)) {
                date = date.plusDays(1)
                continue
            }
            if (window is Window.Until && date.isAfter(window.endInclusive)) break
            if (ScheduleDays.includes(schedule.daysOfWeekMask, date.dayOfWeek)) {
                accept(result, instant(date, schedule, zone), fromEpochMillis, count)
            }
            // plusDays throws past the largest supported date, which ends the scan.
            date = try {
                date.plusDays(1)
            } catch (_: DateTimeException) {
                break
            }
        }
        return result
    }

    private fun everyNDays(
        schedule: ScheduleEntity,
        zone: ZoneId,
        start: LocalDate?,
        window: Window,
        fromEpochMillis: Long,
        count: Int,
    ): List<Long> {
        val interval = schedule.intervalDays?.takeIf { it >= 1 } ?: return emptyList()
        if (start == null) return emptyList()
        val result = mutableListOf<Long>()
        val referenceDate = Instant.ofEpochMilli(fromEpochMillis).atZone(zone).toLocalDate()
        // Aligns to the interval grid anchored at start. It is null when that alignment overflows.
        var occurrence = firstOnOrAfter(start, referenceDate, interval) ?: return result
        var generated = 0
        // Only the first occurrence can fall at or before the reference instant, so count + 1
        // iterations are enough to fill the result.
        while (result.size < count && generated <= count) {
            generated++
            if (occurrence.isBefore(start) || (window is Window.Until && occurrence.isAfter(window.endInclusive))) break
            accept(result, instant(occurrence, schedule, zone), fromEpochMillis, count)
            val next = try {
                occurrence.plusDays(interval.toLong())
            } catch (_: DateTimeException) {
                break
            }
            if (!next.isAfter(occurrence)) break
            occurrence = next
        }
        return result
    }

    private fun selectedDates(
        schedule: ScheduleEntity,
        zone: ZoneId,
        start: LocalDate?,
        window: Window,
        selectedLocalDates: List<String>,
        fromEpochMillis: Long,
        count: Int,
    ): List<Long> =
        buildList {
            // Malformed strings are dropped, duplicates are removed and the dates are sorted, so
            // the end-of-window break and the count limit see them in date order.
            val dates = selectedLocalDates.mapNotNull(::parseDate).distinct().sorted()
            for (date in dates) {
                if (size >= count) break
                if (start != null && date.isBefore(start)) continue
                if (window is Window.Until && date.isAfter(window.endInclusive)) break
                accept(this, instant(date, schedule, zone), fromEpochMillis, count)
            }
        }

    private fun firstOnOrAfter(start: LocalDate, fromDate: LocalDate, interval: Int): LocalDate? {
        if (!fromDate.isAfter(start)) return start
        val step = interval.toLong()
        // Ceiling division gives the first grid date on or after fromDate. With start Jan 1,
        // fromDate Jan 8 and interval 3: between = 7, (7 + 2) / 3 = 3 steps, which is Jan 10.
        val steps = (ChronoUnit.DAYS.between(start, fromDate) + step - 1) / step
        return try {
            start.plusDays(Math.multiplyExact(steps, step))
        } catch (_: ArithmeticException) {
            null
        } catch (_: DateTimeException) {
            null
        }
    }

    private fun accept(result: MutableList<Long>, instant: Long, fromEpochMillis: Long, count: Int) {
        // Instants equal to the reference time are excluded, and repeated instants are skipped by
        // a linear search.
        if (result.size < count && instant > fromEpochMillis && instant !in result) result += instant
    }

    /**
     * java.time shifts a local time inside a daylight-saving gap forward by the gap length and
     * takes the earlier offset in an overlap.
     */
    private fun instant(date: LocalDate, schedule: ScheduleEntity, zone: ZoneId): Long =
        date.atTime(schedule.localHour, schedule.localMinute).atZone(zone).toInstant().toEpochMilli()

    /**
     * A missing, malformed, unknown or contradictory end setting resolves to Impossible, so no
     * triggers are produced.
     */
    private fun resolveWindow(schedule: ScheduleEntity, start: LocalDate?): Window =
        when (schedule.endMode) {
            "NONE" -> Window.Open
            "ON_DATE" -> parseDate(schedule.endLocalDate)
                ?.takeIf { start == null || !it.isBefore(start) }
                ?.let(Window::Until) ?: Window.Impossible
            "AFTER_DAYS" -> {
                val days = schedule.endAfterDays
                if (start == null || days == null || days < 1) {
                    Window.Impossible
                } else {
                    try {
                        // The day count is inclusive of the start date. For example, a start of
                        // Mar 1 with 10 days gives a window that ends on Mar 10, and 1 day ends on
                        // the start date.
                        Window.Until(start.plusDays(days.toLong() - 1))
                    } catch (_: DateTimeException) {
                        Window.Impossible
                    }
                }
            }
            else -> Window.Impossible
        }

    /**
     * Null and blank strings give null. Otherwise ISO yyyy-MM-dd text is parsed, and malformed
     * text also gives null.
     */
    private fun parseDate(value: String?): LocalDate? =
        value?.takeIf { it.isNotBlank() }?.let { rawValue ->
            try {
                LocalDate.parse(rawValue)
            } catch (_: DateTimeException) {
                null
            }
        }

    /**
     * The end boundary of the recurrence. Until is inclusive of its date, and Impossible means the
     * settings allow no occurrences.
     */
    private sealed interface Window {
        data object Open : Window

        data class Until(val endInclusive: LocalDate) : Window

        data object Impossible : Window
    }
}
