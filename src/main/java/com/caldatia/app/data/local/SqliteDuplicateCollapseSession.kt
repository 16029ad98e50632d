package com.caldatia.app.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

private class SqliteDuplicateCollapseSession(private val connection: SQLiteConnection) : DuplicateCollapseSession {
    override fun occurrences() = buildList {
        // Loads every occurrence into memory. snoozeCount is read as Long and narrowed to Int.
        connection.prepare("SELECT id, scheduleId, scheduledAtEpochMillis, lifecycleState, snoozeCount FROM dose_occurrences").use { st ->
            while (st.step()) add(OccurrenceKeyRow(st.getText(st.columnIndex("id")), st.getText(st.columnIndex("scheduleId")), st.getLong(st.columnIndex("scheduledAtEpochMillis")), st.getText(st.columnIndex("lifecycleState")), st.getLong(st.columnIndex("snoozeCount")).toInt()))
        }
    }
    /**
     * Moves all events of the duplicate onto the kept occurrence. Afterwards no event references
     * fromOccurrenceId.
     */
    override fun retargetEvents(fromOccurrenceId: String, toOccurrenceId: String): Unit =
        connection.prepare("UPDATE dose_events SET occurrenceId = ? WHERE occurrenceId = ?").use { st -> st.bindText(1, toOccurrenceId); st.bindText(2, fromOccurrenceId); st.step() }
    /**
     * Deletes only the occurrence row. Its events must already have been retargeted.
     */
    override fun deleteOccurrence(id: String): Unit =
        connection.prepare("DELETE FROM dose_occurrences WHERE id = ?").use { st -> st.bindText(1, id); st.step() }
    override fun exec(sql: String): Unit = connection.execSQL(sql)
}
