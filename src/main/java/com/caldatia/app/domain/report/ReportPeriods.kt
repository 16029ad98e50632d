package com.caldatia.app.domain.report

import com.caldatia.app.domain.dashboard.WeeklyAdherence
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Period → [ReportWindow]. Pure date math over an injected `now` and zone.
 *
 * Only the end is clamped to `now` — a report never summarizes the future. The start of
 * every range is inclusive and whole.
 */
object ReportPeriods {
    /**
     * This Week: the start of the current week through now.
     */
    fun thisWeek(
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale,
    ): ReportWindow {
        val start = WeeklyAdherence.weekStartMillis(nowEpochMillis, zone)
        return ReportWindow(
            startInclusive = start,
            endInclusive = nowEpochMillis,
            label = spanLabel("This Week", start, nowEpochMillis, zone, locale),
        )
    }

    /** This Month: the calendar month (the 1st, 00:00) through now. */
    fun thisMonth(
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale,
    ): ReportWindow {
        val now = Instant.ofEpochMilli(nowEpochMillis).atZone(zone)
        val monthStart = now.toLocalDate().withDayOfMonth(1)
        // Zoned start of the 1st, which java.time moves past a DST gap when midnight does not
        // exist.
        val start = monthStart.atStartOfDay(zone).toInstant().toEpochMilli()
        // The label names only the month of now, read in [zone].
        val label = "This Month, " + DateTimeFormatter.ofPattern("MMMM yyyy", locale).format(now.toLocalDate())
        return ReportWindow(
            startInclusive = start,
            endInclusive = nowEpochMillis,
            label = label,
        )
    }

    /**
     * Custom: [from] 00:00 through [to] end-of-day — or now, when [to] is today, since a
     * report never includes the future. `null` when the range is empty or still in the
     * future.
     */
    fun custom(
        from: LocalDate,
        to: LocalDate,
        today: LocalDate,
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale,
    ): ReportWindow? {
        // A single day (from == to) is valid. An inverted range, or one ending after today, yields
        // null.
        if (to.isAfter(today) || from.isAfter(to)) return null
        val start = from.atStartOfDay(zone).toInstant().toEpochMilli()
        val end =
            if (to == today) {
                nowEpochMillis
            } else {
                // Last millisecond of [to]: the next day's zoned start minus 1. This keeps the end
                // inclusive even on 23- or 25-hour DST days. For example, a next start of
                // 86_400_000 gives 86_399_999.
                to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
            }
        return ReportWindow(
            startInclusive = start,
            endInclusive = end,
            label = spanLabel("Custom", start, end, zone, locale),
        )
    }

    /**
     * `"<prefix>, <start> – <end>"` with both dates as `MMM d, yyyy`, or a single
     * `"<prefix>, <date>"` when start and end fall on the same day.
     */
    private fun spanLabel(
        prefix: String,
        startEpochMillis: Long,
        endEpochMillis: Long,
        zone: ZoneId,
        locale: Locale,
    ): String {
        val dateFormat = DateTimeFormatter.ofPattern("MMM d, yyyy", locale)
        val from = Instant.ofEpochMilli(startEpochMillis).atZone(zone).toLocalDate().format(dateFormat)
        val to = Instant.ofEpochMilli(endEpochMillis).atZone(zone).toLocalDate().format(dateFormat)
        // The formatted strings include the year, so equality means the same calendar day in
        // [zone].
        return if (from == to) "$prefix, $from" else "$prefix, $from \u2013 $to"
    }
}
