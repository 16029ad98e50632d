package com.caldatia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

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
     * Oldest entries come first; rows with equal timestamps are ordered by id.
     */
    @Query("SELECT * FROM supply_ledger_entries WHERE profileId = :profileId ORDER BY recordedAtEpochMillis, id")
    fun observeLedger(profileId: String): Flow<List<SupplyLedgerEntryEntity>>

    @Query("SELECT * FROM supply_ledger_entries WHERE medicationId = :medicationId ORDER BY recordedAtEpochMillis, id")
    fun observeLedgerForMedication(medicationId: String): Flow<List<SupplyLedgerEntryEntity>>

    @Query("SELECT * FROM supply_ledger_entries WHERE medicationId = :medicationId ORDER BY recordedAtEpochMillis, id")
    suspend fun ledgerForMedication(medicationId: String): List<SupplyLedgerEntryEntity>

    /**
     * Counts the dose-consumption entries keyed by one occurrence, so the result is 0 when none exist.
     */
    @Query(
        "SELECT COUNT(*) FROM supply_ledger_entries " +
        "WHERE doseConsumptionKey = :occurrenceId"
    )
    suspend fun consumptionCount(occurrenceId: String): Int

    /**
     * Inserts the row, or updates the existing one in place on a key conflict, so every column
     * comes from the passed entity and no cascade runs.
     */
    @Upsert
    suspend fun upsertSupply(supply: MedicationSupplyEntity)

    /**
     * A key conflict is ignored, so a dose is consumed at most once. The returned Long is the
     * SQLite rowid of the new row, or -1 when it was ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Long
}
