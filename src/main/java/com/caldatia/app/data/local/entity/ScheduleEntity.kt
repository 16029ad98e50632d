/*
 * Room row for a medication's dose schedule: a local hour and minute, a time zone id, and a
 * recurrence kind whose extra fields stay nullable.
 */
package com.caldatia.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a medication deletes its schedules; medicationId is indexed for that foreign key.
 */
@Entity(
    tableName = "schedules",
    foreignKeys = [
        ForeignKey(
            entity = MedicationEntity::class,
            parentColumns = ["id"],
            childColumns = ["medicationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("medicationId")],
)
/**
 * recurrenceType and endMode have Kotlin defaults and matching SQL column defaults, so rows
 * lacking those values read as WEEKLY_MASK and NONE.
 */
data class ScheduleEntity(
    @PrimaryKey val id: String,
    val medicationId: String,
    val localHour: Int,
    val localMinute: Int,
    val daysOfWeekMask: Int,
    val timezoneId: String,
    val isActive: Boolean,
    @ColumnInfo(defaultValue = "'WEEKLY_MASK'")
    val recurrenceType: String = ScheduleRecurrence.WEEKLY_MASK,
    val intervalDays: Int? = null,
    val startLocalDate: String? = null,
    @ColumnInfo(defaultValue = "'NONE'")
    val endMode: String = ScheduleEndMode.NONE,
    val endAfterDays: Int? = null,
    val endLocalDate: String? = null,
)
