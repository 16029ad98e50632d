/*
 * Creates the medication supply tables and their indexes by running a fixed list of DDL
 * statements, in order, on a given connection. `medication_supply` keeps one row per medication,
 * and `supply_ledger_entries` keeps many rows per medication; both tables cascade-delete with
 * their `medications` row.
 */
package com.caldatia.app.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Medication supply projection and supply ledger tables. */
internal object NisaMedSchemaV4 {

    /**
     * Every statement uses IF NOT EXISTS, so running the list again on an upgraded database
     * changes nothing. The unique doseConsumptionKey index still allows many NULL keys, since
     * SQLite treats NULLs as distinct.
     */
    val statements: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `medication_supply` (`medicationId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `trackingEnabled` INTEGER NOT NULL, `unit` TEXT NOT NULL, `amountPerDoseScaled` INTEGER NOT NULL, `lowSupplyThresholdScaled` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`medicationId`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX IF NOT EXISTS `index_medication_supply_profileId` ON `medication_supply` (`profileId`)",
        "CREATE TABLE IF NOT EXISTS `supply_ledger_entries` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `occurrenceId` TEXT, `transactionType` TEXT NOT NULL, `quantityDeltaScaled` INTEGER NOT NULL, `recordedAtEpochMillis` INTEGER NOT NULL, `doseConsumptionKey` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX IF NOT EXISTS `index_supply_ledger_entries_profileId` ON `supply_ledger_entries` (`profileId`)",
        "CREATE INDEX IF NOT EXISTS `index_supply_ledger_entries_medicationId` ON `supply_ledger_entries` (`medicationId`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_supply_ledger_entries_doseConsumptionKey` ON `supply_ledger_entries` (`doseConsumptionKey`)",
    )

    fun migrate(connection: SQLiteConnection) {
        // Statements run in list order, so each index follows its table.
        for (ddl in statements) connection.execSQL(ddl)
    }
}
