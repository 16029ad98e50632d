/*
 * Runs the version 2 to 3 upgrade through NisaMedSchemaV3, using a session backed by the SQLite
 * connection. NisaMedSchemaV3 merges duplicate dose occurrences and then adds a unique index. The
 * session reads every occurrence as a key row, moves dose events from a removed occurrence to the
 * kept one, and deletes the removed row, each step through its own prepared statement.
 */
@file:JvmName("NisaMedMigration2To3Kt")

package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

internal class NisaMedMigration2To3 : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        NisaMedSchemaV3.migrate(SqliteDuplicateCollapseSession(connection))
    }
}

/**
 * This is the same name lookup as in the 1 to 2 migration, private to this file. A missing column
 * throws IllegalStateException and aborts the migration.
 */
private fun SQLiteStatement.columnIndex(name: String): Int = (0 until getColumnCount()).firstOrNull { index ->
    getColumnName(index) == name
} ?: error("Migration query is missing column $name")

private class SqliteDuplicateCollapseSession(private val connection: SQLiteConnection) : DuplicateCollapseSession {
    // All occurrences are collected into a list before any update or delete runs. Column names are
    // resolved again for every row, and snoozeCount is narrowed from Long to Int.
    override fun occurrences() = buildList {
        connection.prepare("SELECT id, scheduleId, scheduledAtEpochMillis, lifecycleState, snoozeCount FROM dose_occurrences").use { st ->
            while (st.step()) add(OccurrenceKeyRow(st.getText(st.columnIndex("id")), st.getText(st.columnIndex("scheduleId")), st.getLong(st.columnIndex("scheduledAtEpochMillis")), st.getText(st.columnIndex("lifecycleState")), st.getLong(st.columnIndex("snoozeCount")).toInt()))
        }
    }
    // For a given id this must run before deleteOccurrence, so the events end up on the keeper and
    // are not left pointing at a deleted row.
    override fun retargetEvents(fromOccurrenceId: String, toOccurrenceId: String): Unit =
        connection.prepare("UPDATE dose_events SET occurrenceId = ? WHERE occurrenceId = ?").use { st -> st.bindText(1, toOccurrenceId); st.bindText(2, fromOccurrenceId); st.step() }
    override fun deleteOccurrence(id: String): Unit =
        connection.prepare("DELETE FROM dose_occurrences WHERE id = ?").use { st -> st.bindText(1, id); st.step() }
    override fun exec(sql: String): Unit = connection.execSQL(sql)
}
