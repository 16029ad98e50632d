/*
 * Room DAO for the medications table, with every list query scoped to one profileId. The observe
 * and suspend queries come in pairs with the same SQL: the Flow emits again whenever the table
 * changes, and the suspend call reads once. The two bulk updates return how many rows they
 * changed.
 */
package com.caldatia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.caldatia.app.data.local.entity.MedicationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MedicationDao {
    /**
     * Active rows come before inactive ones, because isActive DESC puts 1 before 0. Within each
     * group, rows sort by name ignoring ASCII case.
     */
    @Query("SELECT * FROM medications WHERE profileId = :profileId ORDER BY isActive DESC, name COLLATE NOCASE")
    fun observeForProfile(profileId: String): Flow<List<MedicationEntity>>

    @Query("SELECT * FROM medications WHERE profileId = :profileId ORDER BY isActive DESC, name COLLATE NOCASE")
    suspend fun medicationsForProfile(profileId: String): List<MedicationEntity>

    @Query("SELECT * FROM medications WHERE id = :id")
    fun observeById(id: String): Flow<MedicationEntity?>

    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun getById(id: String): MedicationEntity?

    /**
     * Inserts the row, or updates the existing one in place: a REPLACE would delete it first and
     * cascade to its schedules, supply and ledger.
     */
    @Upsert
    suspend fun upsert(medication: MedicationEntity)

    @Query("SELECT * FROM medications WHERE profileId = :profileId AND subjectId = :subjectId AND isActive = 1 ORDER BY name COLLATE NOCASE")
    suspend fun activeForSubject(profileId: String, subjectId: String): List<MedicationEntity>

    @Query("SELECT * FROM medications WHERE profileId = :profileId AND isActive = 1 ORDER BY name COLLATE NOCASE")
    fun observeActive(profileId: String): Flow<List<MedicationEntity>>

    @Query("SELECT COUNT(*) FROM medications WHERE profileId = :profileId AND isActive = 1")
    suspend fun countActive(profileId: String): Int

    /**
     * Moves every medication from fromId to toId and returns the count, which is 0 when fromId has
     * none.
     */
    @Query("UPDATE medications SET profileId = :toId WHERE profileId = :fromId")
    suspend fun reassignProfile(fromId: String, toId: String): Int

    /**
     * Touches only rows whose subjectId is NULL, so medications already tied to a subject keep it,
     * and a repeat call returns 0.
     */
    @Query("UPDATE medications SET subjectId = :subjectId WHERE profileId = :profileId AND subjectId IS NULL")
    suspend fun assignMissingSubject(profileId: String, subjectId: String): Int
}
