package com.caldatia.app.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

private class SqliteSchemaMigrationSession(private val connection: SQLiteConnection) : SchemaMigrationSession {
    override fun exec(sql: String): Unit = connection.execSQL(sql)

    /**
     * LEFT JOIN keeps schedules with no matching medication. medications.id is the primary key, so
     * each schedule appears once.
     */
    override fun scheduleStartSources(): List<ScheduleStartSource> = buildList {
        connection.prepare(
            "SELECT schedules.id AS id, schedules.timezoneId AS timezoneId, " +
                "medications.createdAtEpochMillis AS createdAtEpochMillis " +
                "FROM schedules LEFT JOIN medications ON medications.id = schedules.medicationId",
        ).use { st ->
            val id = st.columnIndex("id")
            val timezone = st.columnIndex("timezoneId")
            // Column indexes are resolved once, before stepping through rows.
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

    override fun setScheduleStartDate(scheduleId: String, startLocalDate: String) {
        // An unknown scheduleId updates no rows and raises no error.
        connection.prepare("UPDATE `schedules` SET `startLocalDate` = ? WHERE `id` = ?").use { st ->
            st.bindText(1, startLocalDate)
            st.bindText(2, scheduleId)
            st.step()
        }
    }
}
