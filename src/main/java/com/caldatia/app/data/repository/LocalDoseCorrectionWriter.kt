/*
 * Implements DoseCorrectionWriter by passing each call to the reminder or supply DAO reached
 * through the repository's database. The only logic it adds is turning the ledger insert's row id
 * into a Boolean.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.history.DoseCorrectionWriter

// Adapts the local repository's DAOs to the DoseCorrectionWriter surface.
internal class LocalDoseCorrectionWriter(
    private val repository: LocalMedicationRepository,
) : DoseCorrectionWriter {

    /**
     * Returns the DAO's Int result unchanged, with the arguments passed in the same order, current
     * state before target state.
     */
    override suspend fun correctStatus(
        id: String,
        profileId: String,
        currentState: String,
        targetState: String,
    ): Int = repository.database.reminderDao().correctFinalStatus(
        id,
        profileId,
        currentState,
        targetState,
    )

    override suspend fun appendEvent(event: DoseEventEntity) {
        repository.database.reminderDao().appendEvent(event)
    }

    override suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Boolean {
        // A row id of -1 means the ledger entry was not inserted.
        val inserted = repository.database.supplyDao().insertLedger(entry)
        return inserted != -1L
    }
}
