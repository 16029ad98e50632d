package com.caldatia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation. The Flow queries re-emit whenever the tables they read
 * change.
 */
@Dao
interface SupplyDao {

    /**
     * LIMIT 1 yields the first matching row, or null when the medication has no supply row.
     */
    @Query("SELECT * FROM medication_supply WHERE medicationId = :medicationId LIMIT 1")
    fun observeSupply(medicationId: String): Flow<MedicationSupplyEntity?>

    @Query("SELECT * FROM medication_supply WHERE medicationId = :medicationId LIMIT 1")
    suspend fun getSupply(medicationId: String): MedicationSupplyEntity?

    @Query("SELECT * FROM medication_supply WHERE profileId = :profileId")
    fun observeByProfile(profileId: String): Flow<List<MedicationSupplyEntity>>

    /**
     * Newest entries come first. Rows with equal timestamps have no defined relative order.
     */
    @Query("SELECT * FROM supply_ledger_entries WHERE profileId = :profileId ORDER BY timestampEpochMillis DESC")
    fun observeLedger(profileId: String): Flow<List<SupplyLedgerEntryEntity>>

    @Query("SELECT * FROM supply_ledger_entries WHERE medicationId = :medicationId ORDER BY timestampEpochMillis DESC")
    fun observeLedgerForMedication(medicationId: String): Flow<List<SupplyLedgerEntryEntity>>

    @Query("SELECT * FROM supply_ledger_entries WHERE medicationId = :medicationId ORDER BY timestampEpochMillis DESC")
    suspend fun ledgerForMedication(medicationId: String): List<SupplyLedgerEntryEntity>

    /**
     * Counts only CONSUMPTION entries for one occurrence, so the result is 0 when none exist.
     */
    @Query(
        "SELECT COUNT(*) FROM supply_ledger_entries " +
        "WHERE occurrenceId = :occurrenceId AND entryType = 'CONSUMPTION'"
    )
    suspend fun consumptionCount(occurrenceId: String): Int

    /**
     * REPLACE deletes the conflicting row and inserts this one, so every column comes from the
     * passed entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSupply(supply: MedicationSupplyEntity)

    /**
     * The default ABORT rule throws on a key conflict. The returned Long is the SQLite rowid of
     * the new row.
     */
    @Insert
    suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Long
}
