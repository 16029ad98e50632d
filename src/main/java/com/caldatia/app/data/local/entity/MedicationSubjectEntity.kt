/*
 * Room row for a medication subject under an owner uid, with primary and active flags and
 * epoch-millisecond creation and archive times.
 */
package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Subjects are looked up by owner, so ownerUid is indexed.
 */
@Entity(
    tableName = "medication_subjects",
    indices = [Index("ownerUid")],
)
/**
 * archivedAtEpochMillis is nullable, so a subject may carry no archive time.
 */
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
