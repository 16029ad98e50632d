@file:JvmName("NisaMedMigration1To2Kt")

package com.caldatia.app.data.local

import androidx.sqlite.SQLiteStatement

/**
 * Finds a result column by name; a missing column aborts the migration.
 */
private fun SQLiteStatement.columnIndex(name: String): Int = (0 until getColumnCount()).firstOrNull { index ->
    getColumnName(index) == name
} ?: error("Migration query is missing column $name")
