package com.caldatia.app.data.local

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** Pure policy for backfilling a schedule's start date from its parent medication. */
internal object ScheduleStartDates {

    /**
     * Converts the parent medication's creation instant into the schedule timezone's local calendar date.
     *
     * An invalid timezone ID falls back to UTC.
     */
    fun fromCreatedAt(createdAtEpochMillis: Long, timezoneId: String): String {
        val zone: ZoneId = try {
            ZoneId.of(timezoneId)
        } catch (e: DateTimeException) {
            // ZoneId.of throws a DateTimeException subtype for malformed or unknown IDs.
            ZoneOffset.UTC
        }
        // LocalDate.toString gives yyyy-MM-dd. For example, 0 millis is "1970-01-01" in UTC but
        // "1969-12-31" in America/New_York.
        return Instant.ofEpochMilli(createdAtEpochMillis).atZone(zone).toLocalDate().toString()
    }
}
