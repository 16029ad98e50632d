package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed by profileId so one profile's medications are found without scanning the table.
 */
@Entity(
    tableName = "medications",
    indices = [Index(value = ["profileId"])],
)
data class MedicationEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val name: String,
    val dosage: String?,
    val instructions: String?,
    val isActive: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val subjectId: String? = null,
)
