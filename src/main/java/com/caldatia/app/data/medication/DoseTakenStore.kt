/*
 * Records a taken dose by running DoseTakenRecording.apply inside one Room transaction and giving
 * it a DoseTakenWriter whose methods forward to the reminder and supply DAOs. Each call to record
 * makes a fresh random event id, and the Boolean that apply returns becomes the result of record.
 */
package com.caldatia.app.data.medication

import androidx.room.withTransaction
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.supply.DoseTakenRecording
import com.caldatia.app.domain.supply.DoseTakenWriter
import java.util.UUID

/**
 * Composes the ReminderDao close/append with the SupplyDao ledger insert
 * inside a single {@code database.withTransaction}, so they roll back together.
 */
class DoseTakenStore(private val database: NisaMedDatabase) {

    /** Takes the dose in one transaction and returns the result of [DoseTakenRecording.apply]. */
    suspend fun record(occurrence: DoseOccurrenceEntity, nowEpochMillis: Long): Boolean =
        database.withTransaction {
            // Every writer call that apply makes runs in this same transaction, so an exception
            // from any DAO call also undoes the writes made earlier in this block.
            DoseTakenRecording.apply(
                occurrence = occurrence,
                nowEpochMillis = nowEpochMillis,
                eventId = UUID.randomUUID().toString(),
                writer = object : DoseTakenWriter {
                    // Passes the Int from closeOccurrence back unchanged, so apply sees exactly
                    // what the DAO reported.
                    override suspend fun close(
                        occurrenceId: String,
                        state: String,
                        closedAtEpochMillis: Long,
                    ): Int = database.reminderDao().closeOccurrence(
                        id = occurrenceId,
                        state = state,
                        closedAt = closedAtEpochMillis,
                    )

                    override suspend fun appendEvent(event: DoseEventEntity) {
                        database.reminderDao().appendEvent(event)
                    }

                    // Returns the result of getSupply as it is, including null.
                    override suspend fun supply(medicationId: String): MedicationSupplyEntity? =
                        database.supplyDao().getSupply(medicationId)

                    // Any count above zero counts as consumed, so counts of 1 and 2 both give
                    // true.
                    override suspend fun alreadyConsumed(occurrenceId: String): Boolean =
                        database.supplyDao().consumptionCount(occurrenceId) > 0

                    // An ignored insert reports -1.
                    override suspend fun insertConsumption(
                        entry: SupplyLedgerEntryEntity,
                    ): Boolean = database.supplyDao().insertLedger(entry) != -1L
                },
            )
        }
}
