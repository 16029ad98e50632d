package com.caldatia.app.domain.dashboard

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Builds the Home screen's current-week adherence summary from dose records.
 *
 * The week is calendar-week from Monday at local midnight. Only
 * occurrences scheduled within [Monday 00:00, now] count — future doses have
 * not happened yet, so they must not lower adherence. The counting
 * itself is delegated to [AdherenceCounts].
 */
object WeeklyAdherence {

    fun summarize(
        doses: List<DoseRecord>,
        nowEpochMillis: Long,
        zone: ZoneId,
    ): AdherenceSummary {
        // On a Monday the week starts today. If a clock change skips local midnight, the day's
        // first valid instant is used.
        val weekStart = weekStartMillis(nowEpochMillis, zone)
        return AdherenceCounts.summarize(
            doses.mapNotNull {
                // Both ends are inclusive, so doses at exactly Monday 00:00 or at now count and
                // later ones are dropped.
                if (it.scheduledAtEpochMillis in weekStart..nowEpochMillis) it.lifecycleState else null
            },
        )
    }

    /** Local-midnight epoch millis of this week's Monday. */
    fun weekStartMillis(nowEpochMillis: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(nowEpochMillis)
            .atZone(zone)
            .toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
}
