/*
 * Checks dose status corrections. DoseStatusCorrection.decide checks owner, target and current
 * state and works out a supply delta from the ledger since the latest baseline.
 * DoseStatusCorrectionApply.apply then writes the status, an event and, when the delta is not
 * zero, a ledger entry through a DoseCorrectionWriter. It writes the event and ledger entry only
 * after the status update reports a changed row. HistoryDoseRecords is checked for filtering by
 * profile.
 */
package com.caldatia.app.domain.history

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DoseCorrectionRulesTest {
    /**
     * A dose scheduled at 1_000 and already taken.
     */
    private val occurrence = DoseOccurrenceEntity(
        "occ", "s", "m", "owner", 1_000L, "UTC", lifecycleState = "TAKEN",
        medicationDisplayName = "Aspirin", medicationDosageText = "100 mg",
    )
    /**
     * Tracking is on, and one dose is 2_000_000 scaled units: it is the amount charged or given
     * back below.
     */
    private val supply = MedicationSupplyEntity("m", "owner", true, "TABLET", 2_000_000L, 0L, 0L)
    private fun entry(id: String, type: String, delta: Long, at: Long, occurrenceId: String? = null) =
        SupplyLedgerEntryEntity(id, "owner", "m", occurrenceId, type, delta, at, null)

    @Test fun onlyFinalStatesOfTheOwnProfileMoveToAnAllowedTarget() {
        // A missed dose can move to TAKEN or SKIPPED, while PENDING cannot be corrected at all.
        assertEquals(listOf("TAKEN", "SKIPPED"), DoseStatusCorrection.options("UNACKNOWLEDGED"))
        assertFalse(DoseStatusCorrection.canCorrect("PENDING"))
        // A wrong profile reads as NotFound, the current state as AlreadyCurrent, and
        // UNACKNOWLEDGED is not a target a correction may set.
        assertEquals(CorrectionDecision.NotFound, DoseStatusCorrection.decide(occurrence, "other", "SKIPPED", supply, emptyList()))
        assertEquals(CorrectionDecision.AlreadyCurrent, DoseStatusCorrection.decide(occurrence, "owner", "TAKEN", supply, emptyList()))
        assertEquals(CorrectionDecision.NotAllowed, DoseStatusCorrection.decide(occurrence, "owner", "UNACKNOWLEDGED", supply, emptyList()))
    }

    @Test fun supplyDeltaReversesOrChargesTheDoseSinceTheLatestBaseline() {
        // The baseline at 500 comes before the dose scheduled at 1_000, so the dose counts against
        // the current balance.
        val ledger = listOf(
            entry("b", "BASELINE", 30_000_000L, 500L),
            entry("t", "DOSE_TAKEN", -2_000_000L, 1_100L, "occ"),
        )
        // Taken → skipped gives the consumed dose back.
        assertEquals(
            CorrectionDecision.Apply("TAKEN", "SKIPPED", 2_000_000L),
            DoseStatusCorrection.decide(occurrence, "owner", "SKIPPED", supply, ledger),
        )
        // Missed → taken after the baseline charges one dose.
        val missed = occurrence.copy(lifecycleState = "UNACKNOWLEDGED")
        assertEquals(-2_000_000L, DoseStatusCorrection.supplyDelta(missed, "TAKEN", supply, ledger.take(1)))
        // A dose from before the latest baseline is already folded into it: nothing to charge or restore.
        val rebaselined = ledger + entry("b2", "BASELINE", 0L, 2_000L)
        assertEquals(0L, DoseStatusCorrection.supplyDelta(occurrence, "SKIPPED", supply, rebaselined))
        assertEquals(0L, DoseStatusCorrection.supplyDelta(missed, "TAKEN", supply.copy(trackingEnabled = false), ledger.take(1)))
    }

    @Test fun applyWritesTheStatusTheEventAndTheLedgerOnlyWhenTheStatusWon() = runBlocking {
        // An in-memory writer: rows is what correctStatus reports, and events and ledger record
        // every write.
        val writer = object : DoseCorrectionWriter {
            var rows = 1
            val events = mutableListOf<DoseEventEntity>()
            val ledger = mutableListOf<SupplyLedgerEntryEntity>()
            override suspend fun correctStatus(id: String, profileId: String, currentState: String, targetState: String) = rows
            override suspend fun appendEvent(event: DoseEventEntity) { events += event }
            override suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Boolean { ledger += entry; return true }
        }
        val decision = CorrectionDecision.Apply("TAKEN", "SKIPPED", 2_000_000L)
        assertTrue(DoseStatusCorrectionApply.apply(occurrence, decision, 9L, "ev", "led", writer))
        val event = writer.events.single()
        assertEquals(listOf("ev", "occ", "SKIPPED", "owner", "PATIENT", "PENDING_SYNC"), listOf(event.id, event.occurrenceId, event.eventType, event.actorId, event.actorType, event.syncState))
        assertEquals(9L, event.deviceActionAtEpochMillis)
        assertEquals(listOf("STATUS_CORRECTION", "occ"), writer.ledger.single().let { listOf(it.transactionType, it.occurrenceId) })
        // A zero delta still updates the status and writes an event, but adds no ledger entry.
        assertTrue(DoseStatusCorrectionApply.apply(occurrence, decision.copy(supplyDeltaScaled = 0L), 9L, "ev2", "led2", writer))
        assertEquals(1, writer.ledger.size)
        writer.rows = 0
        // When the status update changes no row, apply returns false and writes neither event nor
        // ledger: events stay at 2.
        assertFalse(DoseStatusCorrectionApply.apply(occurrence, decision, 9L, "ev3", "led3", writer))
        assertEquals(2, writer.events.size)
    }

    @Test fun historyRecordsAreTheProfilesOccurrencesWithTheirStoredNames() {
        // Only the profile's own occurrence is kept, with the name and dosage stored on the
        // occurrence.
        val records = HistoryDoseRecords.fromProfile("owner", listOf(occurrence, occurrence.copy(id = "x", profileId = "other")))
        assertEquals(listOf("occ"), records.map { it.occurrenceId })
        assertEquals("Aspirin" to "100 mg", records.single().let { it.medicationName to it.dosage })
    }
}
