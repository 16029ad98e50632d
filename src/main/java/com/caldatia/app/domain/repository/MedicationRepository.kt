/*
 * Defines the contract between the app's medication features and its data layer; only the method
 * signatures are fixed here. The observe methods return Flows keyed by a profile or medication id,
 * so callers collect a live stream rather than read once. The suspend methods perform one-shot
 * reads and writes. Writes take the current time as an explicit nowEpochMillis argument instead of
 * reading a clock. Several writes, including saving, archiving and reporting, return the affected
 * DoseOccurrenceEntity rows.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.family.FamilyMemberRow
import com.caldatia.app.domain.family.SubjectSelectorState
import com.caldatia.app.domain.history.CorrectionDecision
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.MedicationEditResult
import com.caldatia.app.domain.medication.MedicationRetirementResult
import com.caldatia.app.domain.medication.NewMedication
import com.caldatia.app.domain.supply.RefillRow

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow

/**
 * Reads are split by key: profile-level streams such as selector, dashboard, care, family, active
 * and refill, and medication-level streams for entity, supply, ledger and active schedules.
 */
interface MedicationRepository {
    fun observeSelector(profileId: String): Flow<SubjectSelectorState>
    fun observeDashboard(profileId: String): Flow<MedicationDashboardSnapshot>
    fun observeCare(profileId: String): Flow<MedicationDashboardSnapshot>
    fun observeFamily(profileId: String): Flow<List<FamilyMemberRow>>
    fun observeActive(profileId: String): Flow<List<MedicationEntity>>
    fun observeRefill(profileId: String): Flow<List<RefillRow>>
    fun observeMedication(medicationId: String): Flow<MedicationEntity?>
    fun observeMedicationSupply(medicationId: String): Flow<MedicationSupplyEntity?>
    fun observeMedicationLedger(medicationId: String): Flow<List<SupplyLedgerEntryEntity>>
    fun observeActiveSchedules(medicationId: String): Flow<List<ScheduleEntity>>
    fun observeDoseContext(profileId: String): Flow<DoseContext?>
    /**
     * supplyDraft defaults to null, so a medication can be saved without supply details.
     */
    suspend fun saveNewMedication(
        plan: NewMedication,
        nowEpochMillis: Long,
        supplyDraft: AddMedicationDraft? = null,
    ): List<DoseOccurrenceEntity>

    /**
     * The caller supplies the zone and the local date alongside the epoch time, so the
     * implementation does not need to derive them.
     */
    suspend fun editMedication(
        medicationId: String,
        profileId: String,
        draft: AddMedicationDraft,
        nowEpochMillis: Long,
        zone: ZoneId,
        today: LocalDate,
    ): MedicationEditResult

    suspend fun retireMedication(
        medicationId: String,
        profileId: String,
        nowEpochMillis: Long,
    ): MedicationRetirementResult

    /**
     * Returns null when there is nothing editable for this profile and medication pair.
     */
    suspend fun loadEditable(profileId: String, medicationId: String): EditableMedication?
    suspend fun correctDoseStatus(
        occurrenceId: String,
        profileId: String,
        subjectId: String,
        targetState: String,
        nowEpochMillis: Long,
    ): CorrectionDecision

    /**
     * The quantity arrives as raw text, so parsing it is left to the implementation.
     */
    suspend fun updateSupplyQuantity(
        medicationId: String,
        profileId: String,
        quantityText: String,
        nowEpochMillis: Long,
    )

    /**
     * Family-member operations are keyed by ownerUid; addFamilyMember returns a String to its
     * caller.
     */
    suspend fun selectSubject(ownerUid: String, subjectId: String)
    suspend fun addFamilyMember(ownerUid: String, name: String, relationship: String, nowEpochMillis: Long): String
    suspend fun ensurePrimarySubject(ownerUid: String, preferredName: String)
    suspend fun subjectForOwner(ownerUid: String, subjectId: String): MedicationSubjectEntity?
    suspend fun selectedSubject(ownerUid: String): MedicationSubjectEntity?
    suspend fun archiveFamilyMember(
        ownerUid: String,
        subjectId: String,
        nowEpochMillis: Long,
    ): List<DoseOccurrenceEntity>

    /**
     * The report methods take a profile and subject id, and reportOccurrences also takes an
     * epoch-millisecond time window.
     */
    suspend fun reportMedications(profileId: String, subjectId: String): List<MedicationEntity>
    suspend fun reportOccurrences(
        profileId: String,
        subjectId: String,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<DoseOccurrenceEntity>

    suspend fun reportSchedules(
        profileId: String,
        subjectId: String,
        medicationId: String,
    ): List<ScheduleEntity>
}
