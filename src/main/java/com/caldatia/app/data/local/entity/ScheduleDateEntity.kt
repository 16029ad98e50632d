package com.caldatia.app.data.local.entity

import androidx.room.Entity

/**
 * The composite key holds each local date at most once per schedule.
 */
@Entity(tableName = "schedule_dates", primaryKeys = ["scheduleId", "localDate"])
data class ScheduleDateEntity(
    val scheduleId: String,
    val localDate: String,
)
