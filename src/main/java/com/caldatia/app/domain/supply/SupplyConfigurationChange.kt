package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

/**
 * A quantity-affecting change to a medication's supply configuration, resolved against the ledger.
 *
 * - [supply] is the medication's supply configuration row.
 * - [ledgerEntry] is the ledger entry to persist together with [supply], or `null` when the
 *   change needs no ledger entry.
 */
data class SupplyConfigurationChange(
    val supply: MedicationSupplyEntity,
    val ledgerEntry: SupplyLedgerEntryEntity?
)
