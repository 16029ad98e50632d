package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the owning UserIdentityEntity row deletes its subjects. The composite index serves
 * lookups by owner filtered on isPrimary and isActive.
 */
@Entity(
    tableName = "medication_subjects",
    foreignKeys = [
        ForeignKey(
            entity = UserIdentityEntity::class,
            parentColumns = ["id"],
            childColumns = ["ownerUid"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("ownerUid"), Index(value = ["ownerUid", "isPrimary", "isActive"])],
)
data class MedicationSubjectEntity(
    @PrimaryKey val id: String,
    val ownerUid: String,
    val displayName: String,
    val relationship: String,
    val isPrimary: Boolean,
    val isActive: Boolean,
    val createdAtEpochMillis: Long,
    val archivedAtEpochMillis: Long?,
)
