package com.caldatia.app.data.local.entity

/**
 * An append-only supply movement for a medication of a profile.
 *
 * <p>{@code quantityDeltaScaled} is the signed change this entry contributes to
 * the supply. {@code occurrenceId} and {@code doseConsumptionKey} are only set
 * for entries tied to a dose.
 */
data class SupplyLedgerEntryEntity(
    val id: String,
    val profileId: String,
    val medicationId: String,
    val occurrenceId: String?,
    val transactionType: String,
    val quantityDeltaScaled: Long,
    val recordedAtEpochMillis: Long,
    val doseConsumptionKey: String?,
)
