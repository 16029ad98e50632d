/*
 * Builds the refill list and its summary card. The rows function keeps active medications whose
 * supply is tracked under the same profile, takes each balance from that medication's ledger
 * entries, and sorts low ones first. The card function then turns the number of low rows into a
 * message.
 */
package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

object RefillProjection {
    fun rows(
        medications: List<MedicationEntity>,
        supplies: List<MedicationSupplyEntity>,
        entries: List<SupplyLedgerEntryEntity>
    ): List<RefillRow> {
        // If two supplies share a medication id, associateBy keeps the last one.
        val suppliesByMedication = supplies.associateBy { it.medicationId }
        val entriesByMedication = entries.groupBy { it.medicationId }
        return medications
            .filter { it.isActive }
            .mapNotNull { medication ->
                val supply = suppliesByMedication[medication.id] ?: return@mapNotNull null
                if (!supply.trackingEnabled || supply.profileId != medication.profileId) return@mapNotNull null
                val balance = SupplyLedger.displayedBalance(entriesByMedication[medication.id].orEmpty())
                RefillRow(
                    medicationId = medication.id,
                    name = medication.name,
                    displayedScaled = balance,
                    unit = SupplyUnits.parse(supply.unit),
                    low = SupplyLedger.isLow(balance, supply.lowSupplyThresholdScaled)
                )
            }
            .sortedWith(
                compareByDescending<RefillRow> { it.low }
                    .thenBy { it.name.lowercase() }
                    .thenBy { it.medicationId }
            )
    }

    fun card(rows: List<RefillRow>): RefillCard {
        val low = rows.count { it.low }
        // No rows means nothing is tracked, so the card offers setup. For example, three low rows
        // give "3 medications are running low".
        return when {
            rows.isEmpty() -> RefillCard("Track your medication supply and know when you're running low.", "Set up")
            low == 0 -> RefillCard("Your tracked medication supplies look okay.", "View")
            low == 1 -> RefillCard("1 medication is running low", "Review")
            else -> RefillCard("$low medications are running low", "Review")
        }
    }
}
