/*
 * Hands the whole version 3 to 4 upgrade to NisaMedSchemaV4, passing the connection directly.
 */
package com.caldatia.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection

internal class NisaMedMigration3To4 : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        NisaMedSchemaV4.migrate(connection)
    }
}
