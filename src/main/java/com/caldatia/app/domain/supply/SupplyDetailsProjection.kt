package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

/**
 * Pure builder for the medication-details supply section from the medication row, its supply,
 * and the ledger entries (the balance is derived from the ledger). Returns `null` when tracking
 * is not on for the exact active medication of the profile. `estimatedSupply` is the
 * display-floored balance; amounts render via the canonical formatter + unit label; `low`
 * reports whether the displayed balance is at/below the threshold.
 */
object SupplyDetailsProjection {

    fun present(
        medication: MedicationEntity?,
        supply: MedicationSupplyEntity?,
        entries: List<SupplyLedgerEntryEntity>,
        profileId: String
    ): SupplyDetailsContent? {
        // An inactive medication, or one belonging to another profile, gets no supply section at
        // all.
        if (medication == null || !medication.isActive || medication.profileId != profileId) return null
        // A supply row that is untracked or belongs to another profile or medication is treated as
        // absent, so mismatched rows never render.
        if (supply == null || !supply.trackingEnabled || supply.profileId != profileId ||
            supply.medicationId != medication.id
        ) return null

        val unit = SupplyUnits.parse(supply.unit)
        // Entries for other medications or profiles are dropped before summing, so a mixed list
        // cannot shift this balance.
        val ownLedger = entries.filter {
            it.medicationId == medication.id && it.profileId == profileId
        }
        // Both the label and the low check use the floored value, so an overdrawn balance reads as
        // 0.
        val displayed = SupplyLedger.displayedBalance(ownLedger)
        return SupplyDetailsContent(
            medicationId = medication.id,
            name = medication.name,
            estimatedSupply = labeled(displayed, unit),
            amountPerDose = labeled(supply.amountPerDoseScaled, unit),
            lowSupplyAlert = labeled(supply.lowSupplyThresholdScaled, unit),
            low = SupplyLedger.isLow(displayed, supply.lowSupplyThresholdScaled)
        )
    }

    /** "<amount> <unit word>" — amount via the canonical formatter, unit via [SupplyUnits.label]. */
    private fun labeled(scaled: Long, unit: SupplyUnit): String =
        "${SupplyQuantity.format(scaled)} ${SupplyUnits.label(unit, scaled)}"
}
