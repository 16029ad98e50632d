package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection

internal class NisaMedMigration2To3 : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        // Duplicate collapsing needs this session's row operations.
        NisaMedSchemaV3.migrate(SqliteDuplicateCollapseSession(connection))
    }
}
