package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key holds each local date at most once per schedule. Deleting the schedule deletes
 * its dates.
 */
@Entity(
    tableName = "schedule_dates",
    primaryKeys = ["scheduleId", "localDate"],
    foreignKeys = [
        ForeignKey(
            entity = ScheduleEntity::class,
            parentColumns = ["id"],
            childColumns = ["scheduleId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("scheduleId")],
)
data class ScheduleDateEntity(
    val scheduleId: String,
    val localDate: String,
)
