/*
 * Marks a dose occurrence taken through the writer: it closes the occurrence, appends a
 * pending-sync TAKEN event, then adds at most one supply consumption entry when tracking applies.
 */
package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

object DoseTakenRecording {
    suspend fun apply(occurrence: DoseOccurrenceEntity, nowEpochMillis: Long, eventId: String, writer: DoseTakenWriter): Boolean {
        val updated = writer.close(occurrence.id, "TAKEN", nowEpochMillis)
        // Any updated-row count other than one skips the event and the consumption and returns
        // false.
        if (updated != 1) return false
        writer.appendEvent(
            DoseEventEntity(
                id = eventId,
                occurrenceId = occurrence.id,
                eventType = "TAKEN",
                actorId = occurrence.profileId,
                actorType = "PATIENT",
                deviceActionAtEpochMillis = nowEpochMillis,
                syncState = "PENDING_SYNC"
            )
        )
        val supply = writer.supply(occurrence.medicationId)
        // A missing supply, or one that SupplyLedger says should not be consumed, still returns
        // true because the dose itself was recorded.
        if (!SupplyLedger.shouldConsume(supply, occurrence.profileId) || supply == null) return true
        if (writer.alreadyConsumed(occurrence.id)) return true
        writer.insertConsumption(SupplyLedger.takenEntry(supply, occurrence.id, nowEpochMillis))
        return true
    }
}
