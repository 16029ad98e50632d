/*
 * Storage operations that DoseTakenRecording calls in order. The close call returns the number of
 * rows it updated, and only a count of one lets the event and consumption writes follow.
 */
package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

interface DoseTakenWriter {
    suspend fun close(occurrenceId: String, state: String, closedAtEpochMillis: Long): Int
    suspend fun appendEvent(event: DoseEventEntity)
    suspend fun supply(medicationId: String): MedicationSupplyEntity?
    suspend fun alreadyConsumed(occurrenceId: String): Boolean
    suspend fun insertConsumption(entry: SupplyLedgerEntryEntity): Boolean
}
