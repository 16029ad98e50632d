package com.caldatia.app.data.local

/** The occurrence columns needed to detect and collapse duplicate logical keys. */
internal data class OccurrenceKeyRow(
    val id: String,
    val scheduleId: String,
    val scheduledAtEpochMillis: Long,
    val lifecycleState: String,
    val snoozeCount: Int,
)
