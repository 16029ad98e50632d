/*
 * Overwrites a dose_occurrences row from a DoseOccurrenceEntity. createQuery supplies an UPDATE of
 * all twelve columns keyed by id, and bind fills thirteen placeholders, the last being the WHERE
 * key. Every column is rewritten from the entity, so any field the caller left stale replaces the
 * stored value. An id with no matching row updates nothing.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

internal class DoseOccurrenceUpdateAdapter : EntityDeleteOrUpdateAdapter<DoseOccurrenceEntity>() {
    protected override fun createQuery(): String {
        return "UPDATE `dose_occurrences` SET `id` = ?,`scheduleId` = ?,`medicationId` = ?,`profileId` = ?,`scheduledAtEpochMillis` = ?,`originalTimezoneId` = ?,`snoozeCount` = ?,`snoozedUntilEpochMillis` = ?,`lifecycleState` = ?,`closedAtEpochMillis` = ?,`medicationDisplayName` = ?,`medicationDosageText` = ? WHERE `id` = ?"
    }

    protected override fun bind(statement: SQLiteStatement, entity: DoseOccurrenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scheduleId)
        statement.bindText(3, entity.medicationId)
        statement.bindText(4, entity.profileId)
        statement.bindLong(5, entity.scheduledAtEpochMillis)
        statement.bindText(6, entity.originalTimezoneId)
        // The Int count is widened to Long, so 4 binds as 4.
        statement.bindLong(7, entity.snoozeCount.toLong())
        val snoozedUntilEpochMillis = entity.snoozedUntilEpochMillis
        if (snoozedUntilEpochMillis == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, snoozedUntilEpochMillis)
        }
        statement.bindText(9, entity.lifecycleState)
        // Because the whole row is rewritten, a null closedAtEpochMillis clears any stored value
        // to NULL.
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
        // Placeholder 13 matches the row by id, while slot 1 sets id to the same value, so the key
        // stays unchanged.
        statement.bindText(13, entity.id)
    }
}
