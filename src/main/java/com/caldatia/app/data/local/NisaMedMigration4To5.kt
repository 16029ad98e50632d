/*
 * Upgrades from version 4 to 5 by first checking whether medications already has subjectId. It
 * passes the negated answer to NisaMedSchemaV5.statements and executes each returned SQL string in
 * order.
 */
package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class NisaMedMigration4To5 : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        val needsSubjectColumn = !NisaMedSchemaV5.hasColumn(
            connection = connection,
            table = "medications",
            column = "subjectId",
        )
        NisaMedSchemaV5.statements(needsSubjectColumn).forEach { sql ->
            connection.execSQL(sql)
        }
    }
}
