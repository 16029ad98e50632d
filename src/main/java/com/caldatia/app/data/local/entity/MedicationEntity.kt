package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A medication may name the subject it is for; that subject can't be deleted while a medication
 * points at it (RESTRICT). subjectId is indexed for that check.
 */
@Entity(
    tableName = "medications",
    foreignKeys = [
        ForeignKey(
            entity = MedicationSubjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["subjectId"],
            onDelete = ForeignKey.RESTRICT,
        ),
    ],
    indices = [Index(value = ["subjectId"])],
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
