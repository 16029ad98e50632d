/*
 * Inserts a DoseOccurrenceEntity into dose_occurrences with the same twelve columns and binding
 * order as the plain insert adapter, but uses INSERT OR IGNORE. A row that would break a
 * constraint, such as a repeated key, is skipped without an error, and the row already stored
 * stays exactly as it was, including its lifecycleState and snooze fields. bind fills the
 * placeholders by position, with three nullable properties written as SQL NULL when absent.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

internal class DoseOccurrenceInsertOrIgnoreAdapter : EntityInsertAdapter<DoseOccurrenceEntity>() {
    protected override fun createQuery(): String {
        return "INSERT OR IGNORE INTO `dose_occurrences` (`id`,`scheduleId`,`medicationId`,`profileId`,`scheduledAtEpochMillis`,`originalTimezoneId`,`snoozeCount`,`snoozedUntilEpochMillis`,`lifecycleState`,`closedAtEpochMillis`,`medicationDisplayName`,`medicationDosageText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
    }

    protected override fun bind(statement: SQLiteStatement, entity: DoseOccurrenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scheduleId)
        statement.bindText(3, entity.medicationId)
        statement.bindText(4, entity.profileId)
        statement.bindLong(5, entity.scheduledAtEpochMillis)
        statement.bindText(6, entity.originalTimezoneId)
        // The Int count is widened to Long, so a count of 2 binds as 2.
        statement.bindLong(7, entity.snoozeCount.toLong())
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
        // medicationDosageText is the only nullable text column here, and null goes in as SQL
        // NULL, not as an empty string.
        if (medicationDosageText == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, medicationDosageText)
        }
    }
}
