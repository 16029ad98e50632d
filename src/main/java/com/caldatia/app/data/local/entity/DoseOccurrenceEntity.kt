/*
 * Maps rows of the Room table dose_occurrences to DoseOccurrenceEntity values, at most one per
 * schedule and scheduled time, with snooze count, snooze end and closing time kept on the same
 * row.
 */
package com.caldatia.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on scheduleId plus scheduledAtEpochMillis rejects a second row for the same
 * pair, e.g. two occurrences of schedule s1 at 1000, so a repeat insert fails or falls to the
 * DAO's conflict strategy.
 */
@Entity(
    tableName = "dose_occurrences",
    indices = [
        Index(value = ["scheduleId"]),
        Index(value = ["scheduledAtEpochMillis"]),
        Index(value = ["scheduleId", "scheduledAtEpochMillis"], unique = true),
    ],
)
/**
 * medicationDisplayName has both a Kotlin default and an SQL column default of an empty string, so
 * the column always holds a non-null text value.
 */
data class DoseOccurrenceEntity(
    @PrimaryKey val id: String,
    val scheduleId: String,
    val medicationId: String,
    val profileId: String,
    val scheduledAtEpochMillis: Long,
    val originalTimezoneId: String,
    val snoozeCount: Int = 0,
    val snoozedUntilEpochMillis: Long? = null,
    val lifecycleState: String,
    val closedAtEpochMillis: Long? = null,
    @ColumnInfo(defaultValue = "''")
    val medicationDisplayName: String = "",
    val medicationDosageText: String? = null,
)
