/*
 * Room DAO for medication_subjects, where every read and update is filtered by ownerUid so a
 * caller only sees or changes its own owner's subjects. Lists put the primary subject first, then
 * sort by name ignoring case, with id breaking ties. The updates return the number of rows
 * changed, so 0 means nothing matched.
 */
package com.caldatia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MedicationSubjectDao {
    /**
     * A constraint conflict makes the insert throw and leaves the stored row as it was.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(subject: MedicationSubjectEntity)

    @Query("SELECT * FROM medication_subjects WHERE ownerUid = :ownerUid ORDER BY isPrimary DESC, displayName COLLATE NOCASE, id")
    fun observeForOwner(ownerUid: String): Flow<List<MedicationSubjectEntity>>

    @Query("SELECT * FROM medication_subjects WHERE ownerUid = :ownerUid ORDER BY isPrimary DESC, displayName COLLATE NOCASE, id")
    suspend fun subjectsForOwner(ownerUid: String): List<MedicationSubjectEntity>

    @Query("SELECT * FROM medication_subjects WHERE id = :id AND ownerUid = :ownerUid LIMIT 1")
    suspend fun getForOwner(id: String, ownerUid: String): MedicationSubjectEntity?

    @Query("UPDATE medication_subjects SET displayName = :displayName WHERE id = :id AND ownerUid = :ownerUid AND isPrimary = 1")
    suspend fun renamePrimary(id: String, ownerUid: String, displayName: String): Int

    /**
     * Only an active, non-primary subject can be archived. A primary subject, an already archived
     * one or another owner's subject gives 0, and an archived row keeps its first archivedAt.
     */
    @Query("UPDATE medication_subjects SET isActive = 0, archivedAtEpochMillis = :archivedAt WHERE id = :id AND ownerUid = :ownerUid AND isPrimary = 0 AND isActive = 1")
    suspend fun archive(id: String, ownerUid: String, archivedAt: Long): Int
}
