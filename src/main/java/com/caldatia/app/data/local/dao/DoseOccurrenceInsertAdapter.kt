/*
 * Writes a DoseOccurrenceEntity as a new dose_occurrences row: createQuery supplies the
 * twelve-column INSERT, and bind fills each placeholder by its 1-based position, which must match
 * the column list order. The Room base adapter then runs the statement. A plain INSERT keeps
 * SQLite's default ABORT handling, so a row that breaks a constraint fails instead of overwriting
 * one. Three properties may be null and go in as SQL NULL; every other column is always bound with
 * a value.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

internal class DoseOccurrenceInsertAdapter : EntityInsertAdapter<DoseOccurrenceEntity>() {
    protected override fun createQuery(): String {
        return "INSERT INTO `dose_occurrences` (`id`,`scheduleId`,`medicationId`,`profileId`,`scheduledAtEpochMillis`,`originalTimezoneId`,`snoozeCount`,`snoozedUntilEpochMillis`,`lifecycleState`,`closedAtEpochMillis`,`medicationDisplayName`,`medicationDosageText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
    }

    protected override fun bind(statement: SQLiteStatement, entity: DoseOccurrenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scheduleId)
        statement.bindText(3, entity.medicationId)
        statement.bindText(4, entity.profileId)
        statement.bindLong(5, entity.scheduledAtEpochMillis)
        statement.bindText(6, entity.originalTimezoneId)
        // snoozeCount is an Int widened to Long for the integer bind, so a count of 3 is stored as
        // 3.
        statement.bindLong(7, entity.snoozeCount.toLong())
        // Each nullable property is copied into a local first so it can be smart-cast before the
        // matching bindLong or bindText.
        val snoozedUntilEpochMillis = entity.snoozedUntilEpochMillis
        if (snoozedUntilEpochMillis == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, snoozedUntilEpochMillis)
        }
        statement.bindText(9, entity.lifecycleState)
        val closedAtEpochMillis = entity.closedAtEpochMillis
        if (closedAtEpochMillis == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, closedAtEpochMillis)
        }
        statement.bindText(11, entity.medicationDisplayName)
        val medicationDosageText = entity.medicationDosageText
        if (medicationDosageText == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, medicationDosageText)
        }
    }
}
