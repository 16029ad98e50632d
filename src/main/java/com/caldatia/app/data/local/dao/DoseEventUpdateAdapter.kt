/*
 * Rewrites an existing dose_events row from a DoseEventEntity. createQuery supplies an UPDATE of
 * all eight columns matched by id, and bind fills the nine placeholders. If no row has the
 * entity's id, the statement changes nothing.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.DoseEventEntity

internal class DoseEventUpdateAdapter : EntityDeleteOrUpdateAdapter<DoseEventEntity>() {
    protected override fun createQuery(): String {
        return "UPDATE `dose_events` SET `id` = ?,`occurrenceId` = ?,`eventType` = ?,`actorId` = ?,`actorType` = ?,`deviceActionAtEpochMillis` = ?,`serverReceivedAtEpochMillis` = ?,`syncState` = ? WHERE `id` = ?"
    }

    protected override fun bind(statement: SQLiteStatement, entity: DoseEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.occurrenceId)
        statement.bindText(3, entity.eventType)
        statement.bindText(4, entity.actorId)
        statement.bindText(5, entity.actorType)
        statement.bindLong(6, entity.deviceActionAtEpochMillis)
        val serverReceivedAtEpochMillis = entity.serverReceivedAtEpochMillis
        if (serverReceivedAtEpochMillis == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, serverReceivedAtEpochMillis)
        }
        statement.bindText(8, entity.syncState)
        // The ninth placeholder is the WHERE key. Slot 1 writes the same id back, so the row's key
        // never changes through this adapter.
        statement.bindText(9, entity.id)
    }
}
