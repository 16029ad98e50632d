package com.caldatia.app.domain.history

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

/**
 * Records an approved correction: a compare-and-set lifecycle update, the correction event, and
 * a supply ledger correction when the quantity changes.
 */
object DoseStatusCorrectionApply {

    /**
     * @return whether the compare-and-set lifecycle update won. Throws if a non-zero quantity
     * required a ledger entry but that entry was not inserted.
     */
    suspend fun apply(
        occurrence: DoseOccurrenceEntity,
        decision: CorrectionDecision.Apply,
        nowEpochMillis: Long,
        eventId: String,
        ledgerId: String,
        writer: DoseCorrectionWriter,
    ): Boolean {
        // Compare-and-set on fromState: if the status changed after decide, no row matches.
        val rows = writer.correctStatus(
            id = occurrence.id,
            profileId = occurrence.profileId,
            currentState = decision.fromState,
            targetState = decision.targetState,
        )
        // Nothing else is written when the update did not win.
        if (rows != 1) return false

        writer.appendEvent(
            DoseStatusCorrection.correctionEvent(
                occurrence = occurrence,
                targetState = decision.targetState,
                nowEpochMillis = nowEpochMillis,
                id = eventId,
            ),
        )
        // A zero change writes no ledger entry.
        if (decision.supplyDeltaScaled == 0L) return true

        val requiredEntry = DoseStatusCorrection.correctionEntry(
            occurrence = occurrence,
            deltaScaled = decision.supplyDeltaScaled,
            nowEpochMillis = nowEpochMillis,
            id = ledgerId,
        )
        // Throws IllegalStateException after the status update and event are already written.
        check(writer.insertLedger(requiredEntry)) { "Required supply correction was not recorded" }
        return true
    }
}
