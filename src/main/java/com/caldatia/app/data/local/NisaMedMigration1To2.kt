package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection

internal class NisaMedMigration1To2 : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // Schema work runs through a session rather than the raw connection.
        NisaMedSchemaV2.migrate(SqliteSchemaMigrationSession(connection))
    }
}
