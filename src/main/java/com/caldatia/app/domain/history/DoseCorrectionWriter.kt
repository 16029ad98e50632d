package com.caldatia.app.domain.history

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

/** Writes used to record one dose status correction. */
interface DoseCorrectionWriter {

    /** Returns the updated occurrence rows; correction requires exactly one. */
    suspend fun correctStatus(
        id: String,
        profileId: String,
        currentState: String,
        targetState: String,
    ): Int

    /** Appends the correction event. */
    suspend fun appendEvent(event: DoseEventEntity)

    /** Returns whether the ledger entry was recorded. */
    suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Boolean
}
