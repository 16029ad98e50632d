package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import java.util.UUID

/**
 * Derives the supply balance from ledger entries; read the balance via [balance] /
 * [displayedBalance]. Every balance change is a new entry.
 *
 * Sign convention: user-facing quantity and the low-supply threshold are non-negative.
 * Internal ledger deltas are signed and MAY be negative (overuse); the raw running balance is
 * never clamped — only the DISPLAY value is clamped at zero.
 *
 * [entry] only BUILDS an entry; persisting it is up to the caller.
 */
object SupplyLedger {

    /**
     * Signed sum of every delta; an empty list gives 0. Example: BASELINE +30_000_000, then two
     * DOSE_TAKEN of -1_000_000 each, gives 28_000_000.
     */
    fun balance(entries: List<SupplyLedgerEntryEntity>): Long =
        entries.sumOf { it.quantityDeltaScaled }

    /**
     * Only this value is floored: a raw -2_000_000 shows as 0 while the raw balance keeps the
     * overuse.
     */
    fun displayedBalance(entries: List<SupplyLedgerEntryEntity>): Long =
        SupplyQuantity.display(balance(entries))

    /**
     * Equal counts as low. A floored balance of 0 is low for any non-negative threshold.
     */
    fun isLow(displayedBalance: Long, thresholdScaled: Long): Boolean =
        displayedBalance <= thresholdScaled

    /** Initial quantity at setup: a BASELINE entry whose delta rebaselines up to [statedQuantityScaled]. */
    fun baselineEntry(
        profileId: String,
        medicationId: String,
        statedQuantityScaled: Long,
        existing: List<SupplyLedgerEntryEntity>,
        nowEpochMillis: Long,
        id: String = UUID.randomUUID().toString()
    ): SupplyLedgerEntryEntity =
        entry(id, profileId, medicationId, occurrenceId = null,
            type = SupplyLedgerTypes.BASELINE,
            delta = statedQuantityScaled - balance(existing),
            now = nowEpochMillis, consumptionKey = null)

    /**
     * Manual quantity-count adjustment: appends a delta of (stated - current balance), so the
     * balance lands EXACTLY on [statedQuantityScaled] — including a stated 0.
     */
    fun manualEntry(
        profileId: String,
        medicationId: String,
        statedQuantityScaled: Long,
        existing: List<SupplyLedgerEntryEntity>,
        nowEpochMillis: Long,
        id: String = UUID.randomUUID().toString()
    ): SupplyLedgerEntryEntity =
        entry(id, profileId, medicationId, occurrenceId = null,
            type = SupplyLedgerTypes.MANUAL_QUANTITY_UPDATE,
            delta = statedQuantityScaled - balance(existing),
            now = nowEpochMillis, consumptionKey = null)

    /** One dose consumption for an occurrence, keyed by the occurrence. */
    fun takenEntry(
        supply: MedicationSupplyEntity,
        occurrenceId: String,
        nowEpochMillis: Long,
        id: String = UUID.randomUUID().toString()
    ): SupplyLedgerEntryEntity =
        entry(id, supply.profileId, supply.medicationId, occurrenceId = occurrenceId,
            type = SupplyLedgerTypes.DOSE_TAKEN,
            delta = -supply.amountPerDoseScaled,
            now = nowEpochMillis, consumptionKey = occurrenceId)

    /**
     * Whether an occurrence consumes supply: only when a supply exists, tracking is enabled,
     * and it belongs to the occurrence's profile.
     */
    fun shouldConsume(supply: MedicationSupplyEntity?, occurrenceProfileId: String): Boolean =
        supply != null && supply.trackingEnabled && supply.profileId == occurrenceProfileId

    /**
     * Positional arguments must follow SupplyLedgerEntryEntity's parameter order. Only DOSE_TAKEN
     * sets consumptionKey, to the occurrence id; baseline and manual entries pass null.
     */
    private fun entry(
        id: String,
        profileId: String,
        medicationId: String,
        occurrenceId: String?,
        type: String,
        delta: Long,
        now: Long,
        consumptionKey: String?
    ): SupplyLedgerEntryEntity = SupplyLedgerEntryEntity(
        id,
        profileId,
        medicationId,
        occurrenceId,
        type,
        delta,
        now,
        consumptionKey
    )
}
