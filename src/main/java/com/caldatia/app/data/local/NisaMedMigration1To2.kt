/*
 * Runs the version 1 to 2 upgrade by giving NisaMedSchemaV2 a session backed by the raw SQLite
 * connection. NisaMedSchemaV2 decides what runs and in what order. The session only turns those
 * calls into SQLite work: executing DDL, reading schedule rows joined to their medication's
 * creation time, and writing each start date back with a parameterized UPDATE.
 */
@file:JvmName("NisaMedMigration1To2Kt")

package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

internal class NisaMedMigration1To2 : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        NisaMedSchemaV2.migrate(SqliteSchemaMigrationSession(connection))
    }
}

/**
 * Finds a result column by its alias rather than its position. If the query lacks the column,
 * error throws and the migration aborts.
 */
private fun SQLiteStatement.columnIndex(name: String): Int = (0 until getColumnCount()).firstOrNull { index ->
    getColumnName(index) == name
} ?: error("Migration query is missing column $name")

private class SqliteSchemaMigrationSession(private val connection: SQLiteConnection) : SchemaMigrationSession {
    override fun exec(sql: String): Unit = connection.execSQL(sql)

    // Indices are resolved once before stepping. createdAtEpochMillis stays null when the LEFT
    // JOIN finds no medication, instead of being read as 0.
    override fun scheduleStartSources(): List<ScheduleStartSource> = buildList {
        connection.prepare(NisaMedSchemaV2.SCHEDULE_START_QUERY).use { st ->
            val id = st.columnIndex("id")
            val timezone = st.columnIndex("timezoneId")
            val createdAt = st.columnIndex("createdAtEpochMillis")
            while (st.step()) {
                add(
                    ScheduleStartSource(
                        scheduleId = st.getText(id),
                        timezoneId = st.getText(timezone),
                        createdAtEpochMillis = if (st.isNull(createdAt)) null else st.getLong(createdAt),
                    ),
                )
            }
        }
    }

    // Parameters are numbered from 1, as SQLite requires, and one step executes the UPDATE. An
    // unknown id changes no rows.
    override fun setScheduleStartDate(scheduleId: String, startLocalDate: String) {
        connection.prepare("UPDATE `schedules` SET `startLocalDate` = ? WHERE `id` = ?").use { st ->
            st.bindText(1, startLocalDate)
            st.bindText(2, scheduleId)
            st.step()
        }
    }
}
