package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Keyed by medicationId, so each medication has at most one supply row; it is deleted with the
 * medication.
 */
@Entity(
    tableName = "medication_supply",
    foreignKeys = [
        ForeignKey(
            entity = MedicationEntity::class,
            parentColumns = ["id"],
            childColumns = ["medicationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("profileId")],
)
data class MedicationSupplyEntity(
    @PrimaryKey val medicationId: String,
    val profileId: String,
    val trackingEnabled: Boolean,
    val unit: String,
    val amountPerDoseScaled: Long,
    val lowSupplyThresholdScaled: Long,
    val updatedAtEpochMillis: Long,
)
