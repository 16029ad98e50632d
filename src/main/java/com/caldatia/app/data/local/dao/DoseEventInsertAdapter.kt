/*
 * Writes a DoseEventEntity as a new dose_events row: createQuery supplies the INSERT and bind
 * fills its eight placeholders in column order for the Room base adapter to run. A plain INSERT
 * keeps SQLite's default ABORT handling, so a row that breaks a constraint makes the insert fail
 * rather than replace anything.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.DoseEventEntity

internal class DoseEventInsertAdapter : EntityInsertAdapter<DoseEventEntity>() {
    protected override fun createQuery(): String {
        return "INSERT INTO `dose_events` (`id`,`occurrenceId`,`eventType`,`actorId`,`actorType`,`deviceActionAtEpochMillis`,`serverReceivedAtEpochMillis`,`syncState`) VALUES (?,?,?,?,?,?,?,?)"
    }

    protected override fun bind(statement: SQLiteStatement, entity: DoseEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.occurrenceId)
        statement.bindText(3, entity.eventType)
        statement.bindText(4, entity.actorId)
        statement.bindText(5, entity.actorType)
        statement.bindLong(6, entity.deviceActionAtEpochMillis)
        // The property is read once into a local so it can be smart-cast, and a null time is
        // stored as SQL NULL rather than a number.
        val serverReceivedAtEpochMillis = entity.serverReceivedAtEpochMillis
        if (serverReceivedAtEpochMillis == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, serverReceivedAtEpochMillis)
        }
        statement.bindText(8, entity.syncState)
    }
}
