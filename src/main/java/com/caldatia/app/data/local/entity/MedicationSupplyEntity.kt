package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by medicationId, so each medication has at most one supply row.
 */
@Entity(tableName = "medication_supply")
data class MedicationSupplyEntity(
    @PrimaryKey val medicationId: String,
    val profileId: String,
    val trackingEnabled: Boolean,
    val unit: String,
    val amountPerDoseScaled: Long,
    val lowSupplyThresholdScaled: Long,
    val updatedAtEpochMillis: Long,
)
