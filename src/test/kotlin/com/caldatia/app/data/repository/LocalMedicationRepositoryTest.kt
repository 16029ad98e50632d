/*
 * Runs LocalMedicationRepository against a Room database opened through four migrations, together
 * with the process-wide ProfileSessionStore. Each test seeds the owner's primary subject through
 * primaryId. It then saves medications through save, which builds a plan from a draft with fresh
 * UUIDs and hands it to saveNewMedication. Results are read back once with first() on the
 * repository flows, or straight from the reminder DAO, so every assertion sees the state right
 * after the write. Supply amounts are scaled integers: the text "30" comes back as a balance of
 * 30_000_000.
 */
package com.caldatia.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.medication.DoseTakenStore
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.family.FamilyMemberArchive
import com.caldatia.app.domain.family.SubjectRelationships
import com.caldatia.app.domain.history.CorrectionDecision
import com.caldatia.app.domain.history.DoseStatusCorrection
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.MedicationEditDraft
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.supply.SupplyLedger
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each repository job on the real database, with inputs built as the screens build them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until NisaMedApplication compiles
class LocalMedicationRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A named, file-backed database rather than an in-memory one, opened with the same migration
     * chain the app registers, so the tests run on the migrated schema.
     */
    private val database = Room.databaseBuilder(context, NisaMedDatabase::class.java, "nisa-med.db")
        .addMigrations(
            NisaMedDatabase.MIGRATION_1_2,
            NisaMedDatabase.MIGRATION_2_3,
            NisaMedDatabase.MIGRATION_3_4,
            NisaMedDatabase.MIGRATION_4_5,
        )
        .build()
    /**
     * The repository keeps rows in the database and the selected subject in the session store, so
     * both share one application context.
     */
    private val repository = LocalMedicationRepository(database, ProfileSessionStore(context))

    // The session DataStore lives as long as the process, so every test uses a new owner.
    private val owner = UUID.randomUUID().toString()
    /**
     * UTC keeps each schedule's local hour equal to its UTC hour. today and now are read once per
     * test instance, so every draft, plan and write in a test uses the same clock.
     */
    private val zone = ZoneId.of("UTC")
    private val today = LocalDate.now(zone)
    private val now = System.currentTimeMillis()

    /**
     * Closes the database after each test so the next test instance opens its own connection.
     */
    @After fun close() = database.close()

    /**
     * Creates the owner's primary subject, named "Ana", if it is missing, then reads it back as
     * the selected subject. The !! fails the test if nothing is selected, and selectSubject tests
     * rely on this default.
     */
    private suspend fun primaryId(): String {
        repository.ensurePrimarySubject(owner, "Ana")
        return repository.selectedSubject(owner)!!.id
    }

    /**
     * Adds each time through AddMedicationDrafts.addTime, as the add screen does, so the times are
     * sorted and duplicates refused. Supply tracking is turned on only when a quantity text is
     * given; with none, tracking is off and the quantity text is empty.
     */
    private fun draft(name: String, vararg times: ReminderTime, supply: String? = null): AddMedicationDraft =
        times.fold(AddMedicationDrafts.initial(today)) { draft, time -> AddMedicationDrafts.addTime(draft, time) }
            .copy(name = name, dosage = "10 mg", trackSupply = supply != null, supplyQuantity = supply.orEmpty())

    /**
     * Gives the medication one fresh id and each draft time its own schedule id, in the draft's
     * time order. Returns that id with the dose occurrences that saveNewMedication stored.
     */
    private suspend fun save(draft: AddMedicationDraft, subjectId: String): Pair<String, List<DoseOccurrenceEntity>> {
        val id = UUID.randomUUID().toString()
        val plan = AddMedicationDrafts.toPlan(
            draft, owner, now, zone, id, draft.times.map { UUID.randomUUID().toString() }, today, subjectId,
        )
        return id to repository.saveNewMedication(plan, now, draft)
    }

    @Test fun savesANewMedicationWithItsScheduleOccurrencesAndSupply() = runBlocking {
        // The times go in as 20:00 then 8:00, so the sorted schedules that come back show
        // addTime's ordering.
        val (id, doses) = save(draft("Metformin", ReminderTime(20, 0), ReminderTime(8, 0), supply = "30"), primaryId())

        assertEquals(listOf("Metformin"), repository.observeActive(owner).first().map { it.name })
        val schedules = repository.observeActiveSchedules(id).first()
        assertEquals(listOf(8, 20), schedules.map { it.localHour })
        // Thirty future doses per schedule, every one stored.
        assertEquals(60, doses.size)
        assertTrue(doses.all { it.medicationId == id && it.profileId == owner && it.scheduledAtEpochMillis > now })
        // The returned doses must be exactly the rows the DAO holds for those schedules: none
        // missing and none extra.
        assertEquals(doses.map { it.id }.toSet(), database.reminderDao().occurrencesForSchedules(schedules.map { it.id }).map { it.id }.toSet())
        assertTrue(repository.observeMedicationSupply(id).first()!!.trackingEnabled)
        // The baseline entry turns the text "30" into 30 × 1,000,000 scaled units.
        assertEquals(30_000_000L, SupplyLedger.balance(repository.observeMedicationLedger(id).first()))
    }

    @Test fun editRenamesAndReplacesTheFutureDoses() = runBlocking {
        val (id, doses) = save(draft("Metformin", ReminderTime(8, 0)), primaryId())
        val editable = repository.loadEditable(owner, id)!!
        // The edit draft is built from loadEditable the same way the edit screen builds it, so the
        // whole load, edit and save path is covered.
        val loaded = MedicationEditDraft.from(editable.medication, editable.schedules, editable.selectedDates, today, editable.supply)
        val edited = AddMedicationDrafts.addTime(loaded.copy(name = "Metformin XR"), ReminderTime(21, 30))

        // The edit runs at a later clock than the save, so every dose created by the save is still
        // in the future and is replaced.
        val result = repository.editMedication(id, owner, edited, now + 1_000, zone, today)

        assertEquals("Metformin XR", repository.observeMedication(id).first()!!.name)
        assertEquals(listOf(8 to 0, 21 to 30), repository.observeActiveSchedules(id).first().map { it.localHour to it.localMinute })
        assertEquals(doses.map { it.id }.toSet(), result.removedFuture.map { it.id }.toSet())
        assertEquals(60, result.created.size)
        // New occurrences carry the new name, because each occurrence stores its medication's
        // display name.
        assertTrue(result.created.all { it.medicationDisplayName == "Metformin XR" })
    }

    @Test fun retireStopsTheMedicationAndRemovesItsFutureDoses() = runBlocking {
        val (id, doses) = save(draft("Metformin", ReminderTime(8, 0)), primaryId())

        val result = repository.retireMedication(id, owner, now + 1_000)

        assertEquals(doses.map { it.id }.toSet(), result.removedFuture.map { it.id }.toSet())
        assertTrue(repository.observeActive(owner).first().isEmpty())
        assertTrue(repository.observeActiveSchedules(id).first().isEmpty())
        // The medication row is kept inactive with its retired schedule: no cascade delete.
        assertFalse(repository.observeMedication(id).first()!!.isActive)
        assertEquals(1, database.reminderDao().schedulesForMedication(id).size)
        assertTrue(repository.retireMedication(id, owner, now + 2_000).alreadyRetired)
        assertEquals(null, repository.loadEditable(owner, id))
    }

    @Test fun supplyUpdateWritesAManualLedgerEntry() = runBlocking {
        val (id, _) = save(draft("Metformin", ReminderTime(8, 0), supply = "30"), primaryId())

        // "12.5" becomes 12_500_000 scaled units.
        repository.updateSupplyQuantity(id, owner, "12.5", now + 1_000)

        val ledger = repository.observeMedicationLedger(id).first()
        assertEquals(listOf("BASELINE", "MANUAL_QUANTITY_UPDATE"), ledger.map { it.transactionType })
        // The balance equals the manual quantity, not 30 + 12.5, so a manual update resets the
        // balance rather than adding to it. The refill view shows the same figure.
        assertEquals(12_500_000L, SupplyLedger.balance(ledger))
        assertEquals(12_500_000L, repository.observeRefill(owner).first().single().displayedScaled)
        // Text that is no quantity writes nothing.
        assertEquals("Current supply is invalid", runCatching { repository.updateSupplyQuantity(id, owner, "many", now) }.exceptionOrNull()?.message)
        // Still only the baseline and the one manual entry.
        assertEquals(2, repository.observeMedicationLedger(id).first().size)
    }

    @Test fun correctingATakenDoseToSkippedRestoresItsSupply() = runBlocking {
        val subjectId = primaryId()
        val (id, doses) = save(draft("Metformin", ReminderTime(8, 0), supply = "30"), subjectId)
        val dose = doses.first()
        // Recording the take charges one dose, so 30_000_000 drops to 29_000_000: one dose here is
        // 1_000_000.
        assertTrue(DoseTakenStore(database).record(dose, now + 1_000))
        assertEquals(29_000_000L, SupplyLedger.balance(repository.observeMedicationLedger(id).first()))

        val decision = repository.correctDoseStatus(dose.id, owner, subjectId, DoseStatusCorrection.SKIPPED, now + 2_000)

        // The decision names the old and new state and a +1_000_000 delta that gives the consumed
        // dose back.
        assertEquals(CorrectionDecision.Apply(DoseStatusCorrection.TAKEN, DoseStatusCorrection.SKIPPED, 1_000_000L), decision)
        assertEquals(DoseStatusCorrection.SKIPPED, database.reminderDao().getOccurrence(dose.id)!!.lifecycleState)
        // The event log keeps the original TAKEN event and adds SKIPPED after it, rather than
        // rewriting history.
        assertEquals(listOf("TAKEN", "SKIPPED"), database.reminderDao().observeEvents(dose.id).first().map { it.eventType })
        assertEquals(30_000_000L, SupplyLedger.balance(repository.observeMedicationLedger(id).first()))
        // A repeat, another subject or another owner writes nothing.
        assertEquals(CorrectionDecision.AlreadyCurrent, repository.correctDoseStatus(dose.id, owner, subjectId, DoseStatusCorrection.SKIPPED, now))
        assertEquals(CorrectionDecision.NotFound, repository.correctDoseStatus(dose.id, owner, "other-subject", DoseStatusCorrection.TAKEN, now))
        assertEquals(CorrectionDecision.NotFound, repository.correctDoseStatus(dose.id, "other-owner", subjectId, DoseStatusCorrection.TAKEN, now))
    }

    @Test fun familyMemberIsAddedAndArchivedWithItsMedications() = runBlocking {
        val primary = primaryId()
        // The padded name "  Sam " is stored trimmed, as the sorted family list shows.
        val member = repository.addFamilyMember(owner, "  Sam ", SubjectRelationships.CHILD, now)
        val (id, doses) = save(draft("Syrup", ReminderTime(9, 0)), member)
        // The member is selected before archiving so the fallback to the primary can be checked
        // below.
        repository.selectSubject(owner, member)

        val removed = repository.archiveFamilyMember(owner, member, now + 1_000)

        // Archiving returns the member's removed future doses, the same set its medication's save
        // created.
        assertEquals(doses.map { it.id }.toSet(), removed.map { it.id }.toSet())
        assertFalse(repository.observeMedication(id).first()!!.isActive)
        // The archived member stays in the family list, marked inactive, beside the active
        // primary.
        assertEquals(
            listOf(Triple("Ana", true, true), Triple("Sam", false, false)),
            repository.observeFamily(owner).first().sortedBy { it.displayName }.map { Triple(it.displayName, it.primary, it.active) },
        )
        // The selection falls back to the primary; the primary itself cannot be archived.
        assertEquals(primary, repository.selectedSubject(owner)!!.id)
        // Trying to archive the primary throws, and its message is FamilyMemberArchive.PROTECTED.
        assertEquals(FamilyMemberArchive.PROTECTED, runCatching { repository.archiveFamilyMember(owner, primary, now) }.exceptionOrNull()?.message)
    }

    @Test fun selectorAndCareFlowsFollowTheSelectedSubject() = runBlocking {
        val primary = primaryId()
        val member = repository.addFamilyMember(owner, "Sam", SubjectRelationships.CHILD, now)
        val (mine, _) = save(draft("Metformin", ReminderTime(8, 0), supply = "30"), primary)
        val (theirs, _) = save(draft("Syrup", ReminderTime(9, 0), supply = "100"), member)

        // Before any selectSubject call, the primary is the selected subject.
        assertEquals(primary, repository.observeSelector(owner).first().selectedId)
        assertEquals(listOf(mine), repository.observeCare(owner).first().medications.map { it.id })
        repository.selectSubject(owner, member)
        val selector = repository.observeSelector(owner).first()
        assertEquals(member, selector.selectedId)
        // The primary is listed first, then the member.
        assertEquals(listOf(primary, member), selector.choices.map { it.id })
        val care = repository.observeCare(owner).first()
        assertEquals(listOf(theirs), care.medications.map { it.id })
        // Care occurrences follow the selection: only doses of the member's medication appear.
        assertTrue(care.occurrences.isNotEmpty() && care.occurrences.all { it.medicationId == theirs })
        assertEquals(listOf(theirs), repository.observeRefill(owner).first().map { it.medicationId })
        // The dashboard and the dose context span every subject of the owner, and no one else's.
        assertEquals(setOf(mine, theirs), repository.observeDashboard(owner).first().medications.map { it.id }.toSet())
        val context = repository.observeDoseContext(owner).first()!!
        assertEquals(setOf(primary, member), context.subjects.map { it.id }.toSet())
        assertEquals(setOf(mine, theirs), context.occurrences.map { it.medicationId }.toSet())
        // An unknown owner sees no care medications, even though this owner has several.
        assertTrue(repository.observeCare("someone-else").first().medications.isEmpty())
    }
}
