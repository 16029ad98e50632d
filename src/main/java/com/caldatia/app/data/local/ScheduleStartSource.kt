package com.caldatia.app.data.local

/** The fields that determine a schedule's first possible civil day. */
internal data class ScheduleStartSource(
    val scheduleId: String,
    val timezoneId: String,
    val createdAtEpochMillis: Long?,
)
