/*
 * Room-backed MedicationRepository that serves medications, care subjects (family members),
 * schedules, dose occurrences and supply records for one owner profile. Observation methods
 * combine several DAO flows, sometimes with the session store's selected-subject flow. On each
 * emission they hand the latest lists to a builder or transform that produces the screen model.
 * Write methods do their reads and writes inside database.withTransaction, so a check made on a
 * row still holds when the write happens, and a thrown exception rolls every step back. The
 * decisions themselves come from domain helpers such as PrimarySubjectPlan, MedicationRetirement,
 * SupplyConfiguration and DoseStatusCorrection.
 */
package com.caldatia.app.data.repository

import androidx.room.withTransaction
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.data.medication.OccurrenceReplenishment
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.family.CareScope
import com.caldatia.app.domain.family.FamilyMemberArchive
import com.caldatia.app.domain.family.FamilyMemberDraft
import com.caldatia.app.domain.family.FamilyMemberRow
import com.caldatia.app.domain.family.PrimarySubjectPlan
import com.caldatia.app.domain.family.SubjectDoseGuard
import com.caldatia.app.domain.family.SubjectSelection
import com.caldatia.app.domain.family.SubjectSelectorState
import com.caldatia.app.domain.history.CorrectionDecision
import com.caldatia.app.domain.history.DoseStatusCorrection
import com.caldatia.app.domain.history.DoseStatusCorrectionApply
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.MedicationEditResult
import com.caldatia.app.domain.medication.MedicationRetirement
import com.caldatia.app.domain.medication.MedicationRetirementResult
import com.caldatia.app.domain.medication.MedicationRetirementWriter
import com.caldatia.app.domain.medication.NewMedication
import com.caldatia.app.domain.repository.DoseContext
import com.caldatia.app.domain.repository.EditableMedication
import com.caldatia.app.domain.repository.MedicationDashboardSnapshot
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.supply.RefillRow
import com.caldatia.app.domain.supply.SupplyConfiguration
import com.caldatia.app.domain.supply.SupplyLedger
import com.caldatia.app.domain.supply.SupplyQuantity
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * database and replenishment are internal rather than private, so code in the same module that is
 * handed this repository can reach them, such as NewMedicationSaver, LocalMedicationEditAction and
 * LocalDoseCorrectionWriter. replenishment defaults to one built on the same database.
 */
class LocalMedicationRepository(
    internal val database: NisaMedDatabase,
    private val sessionStore: ProfileSessionStore,
    internal val replenishment: OccurrenceReplenishment = OccurrenceReplenishment(database),
) : MedicationRepository {

    override fun observeActive(profileId: String): Flow<List<MedicationEntity>> =
        database.medicationDao().observeActive(profileId)

    /**
     * combine emits nothing until all three flows have emitted once. After that, any emission
     * rebuilds the snapshot with a fresh builder. observeSchedules takes no profile, so no profile
     * filter is applied to schedules here.
     */
    override fun observeDashboard(profileId: String): Flow<MedicationDashboardSnapshot> = combine(
        database.medicationDao().observeActive(profileId),
        database.reminderDao().observeByProfile(profileId),
        database.reminderDao().observeSchedules(),
    ) { medications, occurrences, schedules ->
        LocalMedicationDashboardBuilder().snapshot(medications, occurrences, schedules)
    }

    /**
     * Medications come from observeForProfile rather than observeActive, and the selected-subject
     * flow is one of the inputs. A change of selection in the session store re-emits the care
     * snapshot even when no table changed.
     */
    override fun observeCare(profileId: String): Flow<MedicationDashboardSnapshot> = combine(
        database.medicationSubjectDao().observeForOwner(profileId),
        sessionStore.selectedSubjectId(profileId),
        database.medicationDao().observeForProfile(profileId),
        database.reminderDao().observeByProfile(profileId),
        database.reminderDao().observeSchedules(),
    ) { subjects, selectedId, medications, occurrences, schedules ->
        LocalMedicationCareBuilder(profileId).snapshot(subjects, selectedId, medications, occurrences, schedules)
    }

    /**
     * Combines occurrences, all of the profile's medications and its subjects so each dose can be
     * paired with its medication and subject.
     */
    override fun observeDoseContext(profileId: String): Flow<DoseContext> = combine(
        database.reminderDao().observeByProfile(profileId),
        database.medicationDao().observeForProfile(profileId),
        database.medicationSubjectDao().observeForOwner(profileId),
    ) { occurrences, medications, subjects ->
        LocalMedicationDoseContextBuilder(profileId).context(occurrences, medications, subjects)
    }

    /**
     * Emits a new selector state whenever the owner's subjects or the stored selection change.
     */
    override fun observeSelector(profileId: String): Flow<SubjectSelectorState> = combine(
        database.medicationSubjectDao().observeForOwner(profileId),
        sessionStore.selectedSubjectId(profileId),
    ) { subjects, selectedId -> SelectorTransform(profileId)(subjects, selectedId) }

    override fun observeFamily(profileId: String): Flow<List<FamilyMemberRow>> =
        FamilyMemberMapFlow(database.medicationSubjectDao().observeForOwner(profileId), profileId)

    /**
     * One transaction covers the read, the optional insert, the rename and the subject backfill,
     * so a failure in any step leaves none of them applied.
     */
    override suspend fun ensurePrimarySubject(ownerUid: String, preferredName: String) {
        database.withTransaction {
            val subjects = database.medicationSubjectDao().subjectsForOwner(ownerUid)
            val plan = PrimarySubjectPlan.plan(
                ownerUid = ownerUid,
                preferredName = preferredName,
                subjects = subjects,
                nowEpochMillis = System.currentTimeMillis(),
                newId = UUID.randomUUID().toString(),
            )
            plan.insert?.let { database.medicationSubjectDao().insert(it) }
            // The rename happens only when the plan supplies both the target id and the new name.
            if (plan.renamePrimaryId != null && plan.renameTo != null) {
                database.medicationSubjectDao().renamePrimary(plan.renamePrimaryId, ownerUid, plan.renameTo)
            }
            // Runs on every call, after any insert. Medications of this owner that have no subject
            // are attached to the plan's primary subject.
            database.medicationDao().assignMissingSubject(ownerUid, plan.primaryId)
        }
    }

    /**
     * Reads the stored selection once with first() and lets SubjectSelection.resolve choose among
     * the owner's subjects. No transaction is opened here.
     */
    override suspend fun selectedSubject(ownerUid: String): MedicationSubjectEntity? =
        SubjectSelection.resolve(ownerUid, database.medicationSubjectDao().subjectsForOwner(ownerUid), sessionStore.selectedSubjectId(ownerUid).first())

    /**
     * The takeIf re-checks ownerUid on the returned row, so a subject owned by someone else yields
     * null whatever the DAO query matched.
     */
    override suspend fun subjectForOwner(ownerUid: String, subjectId: String): MedicationSubjectEntity? =
        database.medicationSubjectDao().getForOwner(subjectId, ownerUid)?.takeIf { it.ownerUid == ownerUid }

    override suspend fun selectSubject(ownerUid: String, subjectId: String) {
        // Unknown, foreign or inactive subjects make this return silently, so the stored selection
        // only ever changes to an active subject of this owner.
        val subject = database.medicationSubjectDao().getForOwner(subjectId, ownerUid)?.takeIf { it.ownerUid == ownerUid && it.isActive } ?: return
        sessionStore.setSelectedSubject(ownerUid, subject.id)
    }

    override suspend fun addFamilyMember(ownerUid: String, name: String, relationship: String, nowEpochMillis: Long): String {
        // validate returns an error message or null; a message aborts the call as an
        // IllegalStateException before anything is written.
        FamilyMemberDraft.validate(name, relationship)?.let { throw IllegalStateException(it) }
        val member = FamilyMemberDraft.create(ownerUid, name, relationship, nowEpochMillis, UUID.randomUUID().toString())
        database.medicationSubjectDao().insert(member)
        return member.id
    }

    /**
     * Returns the future occurrences removed while retiring each of the member's active
     * medications. If the archive update does not touch exactly one row, check throws and the
     * transaction rolls back those retirements too.
     */
    override suspend fun archiveFamilyMember(ownerUid: String, subjectId: String, nowEpochMillis: Long): List<DoseOccurrenceEntity> {
        val removed = database.withTransaction {
            val member = database.medicationSubjectDao().getForOwner(subjectId, ownerUid)
            FamilyMemberArchive.allowed(member, ownerUid)?.let { throw IllegalStateException(it) }
            buildList {
                database.medicationDao().activeForSubject(ownerUid, subjectId).forEach { addAll(retire(it, ownerUid, nowEpochMillis).removedFuture) }
                check(database.medicationSubjectDao().archive(subjectId, ownerUid, nowEpochMillis) == 1) { "This family member is no longer available." }
            }
        }
        // Runs after the transaction commits, so a rolled-back archive leaves the selection as it
        // was. The selection is cleared only when it pointed at the archived member.
        if (sessionStore.selectedSubjectId(ownerUid).first() == subjectId) sessionStore.setSelectedSubject(ownerUid, null)
        return removed
    }

    override suspend fun saveNewMedication(plan: NewMedication, nowEpochMillis: Long, supplyDraft: AddMedicationDraft?): List<DoseOccurrenceEntity> =
        database.withTransaction {
            // NewMedicationSaver receives this repository and runs inside the transaction opened
            // here, so everything it writes commits or rolls back together.
            NewMedicationSaver(plan, this@LocalMedicationRepository, nowEpochMillis, supplyDraft)()
        }

    /**
     * Does nothing when there is no draft or when SupplyConfiguration reports no change. Otherwise
     * it upserts the supply row and then inserts the ledger entry, if one is given. It opens no
     * transaction of its own.
     */
    internal suspend fun applySupply(medicationId: String, profileId: String, draft: AddMedicationDraft?, nowEpochMillis: Long) {
        draft ?: return
        val change = SupplyConfiguration.change(
            draft = draft, profileId = profileId, medicationId = medicationId,
            existingSupply = database.supplyDao().getSupply(medicationId),
            existingEntries = database.supplyDao().ledgerForMedication(medicationId),
            nowEpochMillis = nowEpochMillis,
        ) ?: return
        database.supplyDao().upsertSupply(change.supply)
        change.ledgerEntry?.let { database.supplyDao().insertLedger(it) }
    }

    /**
     * Returns null when the medication is missing, belongs to another profile, is inactive, or has
     * no active schedule.
     */
    override suspend fun loadEditable(profileId: String, medicationId: String): EditableMedication? {
        val medication = database.medicationDao().getById(medicationId)
            ?.takeIf { it.profileId == profileId && it.isActive } ?: return null
        val activeSchedules = database.reminderDao().schedulesForMedication(medicationId).filter { it.isActive }
        if (activeSchedules.isEmpty()) return null
        // Dates from all active schedules are merged, deduplicated and sorted ascending. For
        // example, one schedule with dates 3 and 1 and another with date 1 give 1, 3.
        val allDates = activeSchedules.flatMap { schedule ->
            database.reminderDao().selectedLocalDates(schedule.id)
        }.distinct().sorted()
        return EditableMedication(
            medication,
            activeSchedules,
            allDates,
            database.supplyDao().getSupply(medicationId),
        )
    }

    override fun observeMedication(medicationId: String) =
        database.medicationDao().observeById(medicationId)

    override fun observeActiveSchedules(medicationId: String) =
        database.reminderDao().observeActiveSchedules(medicationId)

    override suspend fun editMedication(
        medicationId: String,
        profileId: String,
        draft: AddMedicationDraft,
        nowEpochMillis: Long,
        zone: ZoneId,
        today: LocalDate,
    ): MedicationEditResult {
        return database.withTransaction {
            // The medication is read inside the transaction, so the edit works on the current row.
            val medication = checkNotNull(database.medicationDao().getById(medicationId)) {
                "This medication is no longer available."
            }
            LocalMedicationEditAction(medication, draft, profileId, nowEpochMillis, zone, today, this@LocalMedicationRepository, medicationId)()
        }
    }

    override suspend fun retireMedication(
        medicationId: String,
        profileId: String,
        nowEpochMillis: Long,
    ): MedicationRetirementResult {
        // Retirement is wrapped in a transaction so that deleting events and occurrences, retiring
        // schedules and saving the medication either all happen or none do.
        return database.withTransaction {
            val medication = checkNotNull(database.medicationDao().getById(medicationId)) {
                "This medication is no longer available."
            }
            retire(medication, profileId, nowEpochMillis)
        }
    }

    /**
     * Adapts MedicationRetirement's writer interface onto the DAOs. The domain code decides what
     * to remove, and this object only performs the reads and writes it asks for. Called both
     * directly and per medication from archiveFamilyMember, always inside the caller's
     * transaction.
     */
    private suspend fun retire(
        medication: MedicationEntity,
        profileId: String,
        nowEpochMillis: Long,
    ): MedicationRetirementResult = MedicationRetirement.apply(
        medication,
        profileId,
        nowEpochMillis,
        object : MedicationRetirementWriter {
            override suspend fun schedules(medicationId: String) =
                database.reminderDao().schedulesForMedication(medicationId)
            // An empty list of schedule ids returns an empty result without querying.
            override suspend fun occurrences(scheduleIds: List<String>) =
                if (scheduleIds.isEmpty()) emptyList()
                else database.reminderDao().occurrencesForSchedules(scheduleIds)
            // Both delete methods skip the DAO call when given no ids.
            override suspend fun deleteEvents(occurrenceIds: List<String>) {
                if (occurrenceIds.isNotEmpty()) {
                    database.reminderDao().deleteEventsForOccurrences(occurrenceIds)
                }
            }
            override suspend fun deleteOccurrences(occurrenceIds: List<String>) {
                if (occurrenceIds.isNotEmpty()) database.reminderDao().deleteOccurrences(occurrenceIds)
            }
            override suspend fun retireSchedules(medicationId: String) {
                database.reminderDao().retireSchedulesForMedication(medicationId)
            }
            // Saves the entity passed in as is, so whatever retired state MedicationRetirement set
            // on it is what gets persisted.
            override suspend fun retireMedication(medication: MedicationEntity) {
                database.medicationDao().upsert(medication)
            }
        },
    )

    /**
     * Re-emits refill rows when subjects, the selection, medications, supply rows or ledger
     * entries change.
     */
    override fun observeRefill(profileId: String): Flow<List<RefillRow>> = combine(
        database.medicationSubjectDao().observeForOwner(profileId),
        sessionStore.selectedSubjectId(profileId),
        database.medicationDao().observeForProfile(profileId),
        database.supplyDao().observeByProfile(profileId),
        database.supplyDao().observeLedger(profileId),
    ) { subjects, selectedId, medications, supplies, ledger ->
        RefillRowsTransform(profileId)(subjects, selectedId, medications, supplies, ledger)
    }

    override fun observeMedicationSupply(medicationId: String) =
        database.supplyDao().observeSupply(medicationId)

    override fun observeMedicationLedger(medicationId: String) =
        database.supplyDao().observeLedgerForMedication(medicationId)

    override suspend fun updateSupplyQuantity(
        medicationId: String,
        profileId: String,
        quantityText: String,
        nowEpochMillis: Long,
    ) {
        // The text is parsed before the transaction opens, so invalid input throws without
        // touching the database.
        val quantity = SupplyQuantity.parse(quantityText)
            ?: throw IllegalStateException("Current supply is invalid")
        database.withTransaction {
            // Both lookups below use the same message, so the caller cannot tell a missing or
            // inactive medication from untracked supply.
            database.medicationDao().getById(medicationId)
                ?.takeIf { it.profileId == profileId && it.isActive }
                ?: throw IllegalStateException("This medication is no longer available.")
            database.supplyDao().getSupply(medicationId)
                ?.takeIf { it.trackingEnabled && it.profileId == profileId }
                ?: throw IllegalStateException("This medication is no longer available.")
            // Only a ledger entry is inserted, and the supply row is left unchanged. SupplyLedger
            // is given the existing entries to build the manual entry against.
            val entry = SupplyLedger.manualEntry(
                profileId = profileId,
                medicationId = medicationId,
                statedQuantityScaled = quantity,
                existing = database.supplyDao().ledgerForMedication(medicationId),
                nowEpochMillis = nowEpochMillis,
            )
            database.supplyDao().insertLedger(entry)
        }
    }

    override suspend fun correctDoseStatus(
        occurrenceId: String,
        profileId: String,
        subjectId: String,
        targetState: String,
        nowEpochMillis: Long,
    ): CorrectionDecision = database.withTransaction {
        // Occurrences that do not belong to the requested subject are treated as missing.
        val occurrence = database.reminderDao().getOccurrence(occurrenceId)
        val occurrenceMedication = occurrence?.let { database.medicationDao().getById(it.medicationId) }
        if (!SubjectDoseGuard.sameSubject(
                occurrence,
                profileId,
                occurrenceMedication,
                subjectId,
            )
        ) return@withTransaction CorrectionDecision.NotFound
        // Supply and ledger are loaded from the occurrence's medication so the decision can
        // account for stock. With no occurrence, supply is null and the ledger is empty.
        val decision = DoseStatusCorrection.decide(
            occurrence = occurrence,
            profileId = profileId,
            targetState = targetState,
            supply = occurrence?.let { database.supplyDao().getSupply(it.medicationId) },
            ledger = occurrence?.let { database.supplyDao().ledgerForMedication(it.medicationId) }.orEmpty(),
        )
        // Any decision other than Apply is returned unchanged and nothing is written.
        val plan = decision as? CorrectionDecision.Apply ?: return@withTransaction decision
        // If the guard and the decision both passed without an occurrence, NotFound is returned.
        val currentOccurrence = occurrence ?: return@withTransaction CorrectionDecision.NotFound
        // Event and ledger ids are generated before the writer knows whether it needs them.
        val applied = DoseStatusCorrectionApply.apply(
            occurrence = currentOccurrence,
            decision = plan,
            nowEpochMillis = nowEpochMillis,
            eventId = UUID.randomUUID().toString(),
            ledgerId = UUID.randomUUID().toString(),
            writer = LocalDoseCorrectionWriter(this@LocalMedicationRepository),
        )
        // When the writer reports that nothing changed, AlreadyCurrent replaces the Apply
        // decision.
        if (!applied) CorrectionDecision.AlreadyCurrent else decision
    }

    override suspend fun reportMedications(profileId: String, subjectId: String): List<MedicationEntity> {
        // Returns an empty list both for an unknown subject and for one whose ownerUid differs
        // from the profile. The owner is re-checked on the row itself.
        val subject = database.medicationSubjectDao().getForOwner(subjectId, profileId) ?: return emptyList()
        if (subject.ownerUid != profileId) return emptyList()
        return CareScope.reportMedications(
            profileId,
            subject.id,
            database.medicationDao().medicationsForProfile(profileId),
        )
    }

    override suspend fun reportOccurrences(
        profileId: String,
        subjectId: String,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<DoseOccurrenceEntity> {
        // Reuses reportMedications, so an unknown or foreign subject yields an empty id set for
        // the occurrence filter.
        val medicationIds = reportMedications(profileId, subjectId).map { it.id }.toSet()
        return CareScope.reportOccurrences(
            profileId,
            medicationIds,
            database.reminderDao().occurrencesInWindow(
                profileId,
                fromEpochMillis,
                toEpochMillis,
            ),
        )
    }

    override suspend fun reportSchedules(
        profileId: String,
        subjectId: String,
        medicationId: String,
    ): List<ScheduleEntity> {
        // The medication must belong to both the profile and the subject, and the subject to the
        // profile, or the result is empty. Unlike loadEditable, inactive schedules are returned
        // too.
        val medication = database.medicationDao().getById(medicationId) ?: return emptyList()
        if (medication.profileId != profileId || medication.subjectId != subjectId) return emptyList()
        val subject = database.medicationSubjectDao().getForOwner(subjectId, profileId) ?: return emptyList()
        if (subject.ownerUid != profileId) return emptyList()
        return database.reminderDao().schedulesForMedication(medicationId)
    }
}
