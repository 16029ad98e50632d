/*
 * Turns an add-medication draft into a supply record and, when tracking starts fresh, a baseline
 * ledger entry. It returns null when tracking stays off, and it throws when a needed quantity
 * field fails to parse.
 */
package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.medication.AddMedicationDraft

object SupplyConfiguration {
    fun change(
        draft: AddMedicationDraft,
        profileId: String,
        medicationId: String,
        existingSupply: MedicationSupplyEntity?,
        existingEntries: List<SupplyLedgerEntryEntity>,
        nowEpochMillis: Long
    ): SupplyConfigurationChange? {
        val wasTracking = existingSupply?.trackingEnabled == true
        // When the draft turns tracking off, only a supply that was tracking is disabled, with its
        // settings kept; otherwise null means nothing changes.
        if (!draft.trackSupply) {
            return existingSupply
                ?.takeIf { wasTracking }
                ?.let { SupplyConfigurationChange(it.copy(trackingEnabled = false, updatedAtEpochMillis = nowEpochMillis), null) }
        }

        val amountPerDose = SupplyQuantity.parse(draft.amountPerDose) ?: error("Amount per dose is invalid")
        val lowThreshold = SupplyQuantity.parse(draft.lowSupplyAlert) ?: error("Low-supply alert is invalid")
        val supply = MedicationSupplyEntity(
            medicationId = medicationId,
            profileId = profileId,
            trackingEnabled = true,
            unit = draft.supplyUnit.name,
            amountPerDoseScaled = amountPerDose,
            lowSupplyThresholdScaled = lowThreshold,
            updatedAtEpochMillis = nowEpochMillis
        )
        // A supply that was already tracking keeps its ledger, so only its settings are replaced
        // and no baseline is added.
        if (wasTracking) return SupplyConfigurationChange(supply, null)

        // The current-supply quantity is parsed only when tracking begins, so edits to a tracked
        // medication never fail on this field.
        val baselineScaled = SupplyQuantity.parse(draft.supplyQuantity) ?: error("Current supply is invalid")
        val baseline = SupplyLedger.baselineEntry(
            profileId = profileId,
            medicationId = medicationId,
            statedQuantityScaled = baselineScaled,
            existing = existingEntries,
            nowEpochMillis = nowEpochMillis
        )
        return SupplyConfigurationChange(supply, baseline)
    }
}
