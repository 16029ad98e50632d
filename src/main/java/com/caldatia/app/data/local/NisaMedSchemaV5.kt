package com.caldatia.app.data.local

import androidx.sqlite.SQLiteConnection

/**
 * Builds the medication-subject schema statements as data, so the SQL can be inspected without an open
 * connection.
 */
internal object NisaMedSchemaV5 {

    /**
     * The SQL statements adding medication subjects. When [rebuildMedications] is true the medications
     * table is rebuilt with a nullable `subjectId` foreign key (existing rows get NULL); otherwise only the
     * `subjectId` index is created.
     */
    fun statements(rebuildMedications: Boolean): List<String> {
        // The list is mutable so the branch below can append. `medication_subjects` comes first
        // because `medications_new` references it.
        val out = mutableListOf(
            """
                CREATE TABLE IF NOT EXISTS `medication_subjects` (`id` TEXT NOT NULL, `ownerUid` TEXT NOT NULL, `displayName` TEXT NOT NULL, `relationship` TEXT NOT NULL, `isPrimary` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `archivedAtEpochMillis` INTEGER, PRIMARY KEY(`id`))
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS `index_medication_subjects_ownerUid` ON `medication_subjects` (`ownerUid`)",
        )
        if (rebuildMedications) {
            // Copy, then drop, then rename: the copy needs the old table, and the rename needs the
            // old name freed. The index follows so it lands on the renamed table. While foreign
            // keys are enforced, RESTRICT blocks deleting a subject that medications still
            // reference.
            out += listOf(
                """
                    CREATE TABLE IF NOT EXISTS `medications_new` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT, `instructions` TEXT, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `subjectId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`subjectId`) REFERENCES `medication_subjects`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )
                """.trimIndent(),
                "INSERT INTO `medications_new` (`id`, `profileId`, `name`, `dosage`, `instructions`, `isActive`, `createdAtEpochMillis`, `updatedAtEpochMillis`, `subjectId`) SELECT `id`, `profileId`, `name`, `dosage`, `instructions`, `isActive`, `createdAtEpochMillis`, `updatedAtEpochMillis`, NULL FROM `medications`",
                "DROP TABLE `medications`",
                "ALTER TABLE `medications_new` RENAME TO `medications`",
                "CREATE INDEX IF NOT EXISTS `index_medications_subjectId` ON `medications` (`subjectId`)",
            )
        } else {
            // Expects `medications` to already have `subjectId`. Otherwise creating the index
            // fails.
            out += "CREATE INDEX IF NOT EXISTS `index_medications_subjectId` ON `medications` (`subjectId`)"
        }
        return out
    }

    /** Whether [table] already has [column]. */
    fun hasColumn(connection: SQLiteConnection, table: String, column: String): Boolean =
        connection.prepare("PRAGMA table_info(`$table`)").use { st ->
            while (st.step()) if (st.getText(1) == column) return@use true
            // Column 1 of table_info is the column name. An unknown table yields no rows, so it
            // also gives false.
            false
        }
}
