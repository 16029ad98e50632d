/*
 * Decides whether a dose occurrence may move between final statuses, and builds the records that
 * such a move writes. decide checks ownership and the transitions allowed by options, then
 * computes the supply ledger change with supplyDelta. correctionEvent and correctionEntry build
 * the rows a caller writes once the result is Apply. Each helper depends only on its arguments.
 */
package com.caldatia.app.domain.history

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.supply.SupplyLedgerTypes

/**
 * Correction rules for moving a dose between final states, scoped to the profile that owns the
 * occurrence.
 */
object DoseStatusCorrection {

    const val TAKEN = "TAKEN"
    const val MISSED = "UNACKNOWLEDGED"
    const val SKIPPED = "SKIPPED"
    const val STAYS_ON_DOSE_DETAILS = true
    const val SUCCESS_MESSAGE = "Dose status corrected"

    private val finalStates = setOf(TAKEN, MISSED, SKIPPED)

    /**
     * Allowed targets per current state: a taken dose may only become skipped, a missed one taken
     * or skipped, and a skipped one taken. Any other state gets no targets, and no list contains
     * the current state or MISSED.
     */
    fun options(currentState: String): List<String> = when (currentState) {
        TAKEN -> listOf(SKIPPED)
        MISSED -> listOf(TAKEN, SKIPPED)
        SKIPPED -> listOf(TAKEN)
        else -> emptyList()
    }

    fun canCorrect(currentState: String): Boolean = options(currentState).isNotEmpty()

    /**
     * Only the two states that options can return as targets have labels, so MISSED or any other
     * value yields an empty string.
     */
    fun actionLabel(targetState: String): String = when (targetState) {
        TAKEN -> "Mark as Taken"
        SKIPPED -> "Mark as Skipped"
        else -> ""
    }

    fun statusLabel(state: String): String = when (state) {
        TAKEN -> "Taken"
        MISSED -> "Missed"
        SKIPPED -> "Skipped"
        else -> ""
    }

    /**
     * Returns the ledger quantity change needed to move the occurrence to [targetState]. Only this
     * occurrence's entries recorded at or after the latest baseline count as its current effect.
     * Taking a dose scheduled at or after that baseline with tracked supply deducts one dose
     * amount; otherwise a TAKEN target keeps the current effect and other targets reverse it.
     */
    fun supplyDelta(
        occurrence: DoseOccurrenceEntity,
        targetState: String,
        supply: MedicationSupplyEntity?,
        ledger: List<SupplyLedgerEntryEntity>,
    ): Long {
        // Only entries for the occurrence's own medication and profile count, so a baseline from
        // another profile or medication cannot move the cutoff.
        val subjectEntries = ledger.filter {
            it.medicationId == occurrence.medicationId && it.profileId == occurrence.profileId
        }
        val lastBaseline = subjectEntries.filter { it.transactionType == SupplyLedgerTypes.BASELINE }
            .maxOfOrNull { it.recordedAtEpochMillis }
        val occurrenceEntries = subjectEntries.filter { it.occurrenceId == occurrence.id }
        // With no baseline at all, every entry of this occurrence counts toward its current
        // effect.
        val sinceBaseline = occurrenceEntries.filter {
            lastBaseline == null || it.recordedAtEpochMillis >= lastBaseline
        }
        val historicalEffect = sinceBaseline.sumOf { it.quantityDeltaScaled }

        val trackedSupply = supply?.takeIf {
            it.trackingEnabled &&
                it.profileId == occurrence.profileId &&
                it.medicationId == occurrence.medicationId
        }
        // The per-dose amount applies only when tracking is on for the same profile and
        // medication, and the dose was scheduled at or after the latest baseline; the !! below
        // relies on this check.
        val baselineIsEffective = trackedSupply != null &&
            lastBaseline != null &&
            occurrence.scheduledAtEpochMillis >= lastBaseline
        // Example: amount per dose 100, baseline at 1000, dose scheduled at 1500 and entries since
        // the baseline summing to -100. A SKIPPED target gives 0 - (-100) = +100 restored. A TAKEN
        // target with no prior entries gives -100 - 0 = -100. Without an effective baseline, TAKEN
        // gives historicalEffect - historicalEffect = 0.
        val targetEffect = when {
            targetState != TAKEN -> 0L
            baselineIsEffective -> -trackedSupply!!.amountPerDoseScaled
            else -> historicalEffect
        }
        return targetEffect - historicalEffect
    }

    fun correctionEntry(
        occurrence: DoseOccurrenceEntity,
        deltaScaled: Long,
        nowEpochMillis: Long,
        id: String,
    ) = SupplyLedgerEntryEntity(
        id = id,
        profileId = occurrence.profileId,
        medicationId = occurrence.medicationId,
        occurrenceId = occurrence.id,
        transactionType = SupplyLedgerTypes.STATUS_CORRECTION,
        quantityDeltaScaled = deltaScaled,
        recordedAtEpochMillis = nowEpochMillis,
        null,
    )

    fun correctionEvent(
        occurrence: DoseOccurrenceEntity,
        targetState: String,
        nowEpochMillis: Long,
        id: String,
    ) = DoseEventEntity(
        id = id,
        occurrenceId = occurrence.id,
        eventType = targetState,
        actorId = occurrence.profileId,
        actorType = "PATIENT",
        deviceActionAtEpochMillis = nowEpochMillis,
        syncState = "PENDING_SYNC",
    )

    /**
     * Ownership is checked first, so another profile's occurrence yields NotFound whatever its
     * state. A target equal to the current state yields AlreadyCurrent before the transition check
     * can reject it as NotAllowed.
     */
    fun decide(
        occurrence: DoseOccurrenceEntity?,
        profileId: String,
        targetState: String,
        supply: MedicationSupplyEntity?,
        ledger: List<SupplyLedgerEntryEntity>,
    ): CorrectionDecision {
        if (occurrence == null || occurrence.profileId != profileId) {
            return CorrectionDecision.NotFound
        }
        if (occurrence.lifecycleState == targetState) return CorrectionDecision.AlreadyCurrent
        if (targetState !in options(occurrence.lifecycleState)) {
            return CorrectionDecision.NotAllowed
        }
        return CorrectionDecision.Apply(
            fromState = occurrence.lifecycleState,
            targetState = targetState,
            supplyDeltaScaled = supplyDelta(occurrence, targetState, supply, ledger),
        )
    }
}
