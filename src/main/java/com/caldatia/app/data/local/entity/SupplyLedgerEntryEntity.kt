package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An append-only supply movement for a medication of a profile.
 *
 * <p>{@code quantityDeltaScaled} is the signed change this entry contributes to
 * the supply. {@code occurrenceId} and {@code doseConsumptionKey} are only set
 * for entries tied to a dose.
 */
@Entity(
    tableName = "supply_ledger_entries",
    foreignKeys = [
        ForeignKey(
            entity = MedicationEntity::class,
            parentColumns = ["id"],
            childColumns = ["medicationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("profileId"),
        Index("medicationId"),
        Index(value = ["doseConsumptionKey"], unique = true),
    ],
)
data class SupplyLedgerEntryEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val medicationId: String,
    val occurrenceId: String?,
    val transactionType: String,
    val quantityDeltaScaled: Long,
    val recordedAtEpochMillis: Long,
    val doseConsumptionKey: String?,
)
