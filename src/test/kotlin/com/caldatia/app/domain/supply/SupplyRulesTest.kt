/*
 * Checks the supply rules. Quantities are held as longs scaled by one million, and a ledger of
 * signed deltas gives the balance. Manual and baseline entries are sized so the balance lands on a
 * stated quantity. `SupplyConfiguration` turns a medication draft into supply settings plus an
 * optional ledger entry. The refill and detail projections read medications, supplies and entries
 * together. `DoseTakenRecording` closes an occurrence, logs an event and consumes supply at most
 * once through a `DoseTakenWriter`.
 */
package com.caldatia.app.domain.supply

import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.medication.AddMedicationDraft
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupplyRulesTest {
    /**
     * Amounts are scaled by 1_000_000, so 1_500_000 is 1.5 per dose.
     */
    private val supply = MedicationSupplyEntity("m", "owner", true, "TABLET", 1_500_000L, 5_000_000L, 0L)

    /**
     * Builds an entry id from the delta and the medication id; the type defaults to BASELINE for
     * medication "m".
     */
    private fun entry(delta: Long, medicationId: String = "m", type: String = SupplyLedgerTypes.BASELINE) =
        SupplyLedgerEntryEntity("e$delta$medicationId", "owner", medicationId, null, type, delta, 0L, null)

    @Test fun quantityParsesAndFormatsSixDecimalsExactly() {
        // Surrounding spaces are trimmed, and 3.5 scales to 3_500_000.
        assertEquals(3_500_000L, SupplyQuantity.parse(" 3.5 "))
        // A trailing dot with no digits is accepted.
        assertEquals(3_000_000L, SupplyQuantity.parse("3."))
        assertEquals(1L, SupplyQuantity.parse("0.000001"))
        // Rejected: empty text, signs, a leading dot, two dots, a seventh decimal, exponents, and
        // Long.MAX_VALUE, which overflows once multiplied by 1_000_000.
        listOf("", "-1", "+1", ".5", "1.2.3", "0.0000001", "1e3", "9223372036854775807").forEach {
            assertNull(it, SupplyQuantity.parse(it))
        }
        assertEquals("1.25", SupplyQuantity.format(1_250_000L))
        assertEquals("3", SupplyQuantity.format(3_000_000L))
        // Trailing zeros are dropped and negative values keep their sign.
        assertEquals("-0.5", SupplyQuantity.format(-500_000L))
    }

    @Test fun ledgerBalanceIsRawWhileTheDisplayIsFlooredAndEntriesLandOnTheStatedQuantity() {
        val entries = listOf(entry(2_000_000L), entry(-3_000_000L, type = SupplyLedgerTypes.DOSE_TAKEN))
        // 2 minus 3 leaves a raw balance of -1.
        assertEquals(-1_000_000L, SupplyLedger.balance(entries))
        // The displayed balance does not go below zero.
        assertEquals(0L, SupplyLedger.displayedBalance(entries))
        // Low means at or below the threshold; one scaled unit above is not low.
        assertTrue(SupplyLedger.isLow(5_000_000L, 5_000_000L))
        assertFalse(SupplyLedger.isLow(5_000_001L, 5_000_000L))
        val manual = SupplyLedger.manualEntry("owner", "m", 10_000_000L, entries, 9L)
        // To land on 10 from a balance of -1, the manual entry adds 11.
        assertEquals(11_000_000L, manual.quantityDeltaScaled)
        assertEquals(SupplyLedgerTypes.MANUAL_QUANTITY_UPDATE, manual.transactionType)
        assertEquals(10_000_000L, SupplyLedger.balance(entries + manual))
        val taken = SupplyLedger.takenEntry(supply, "occ", 9L)
        // A taken dose subtracts the amount per dose and is keyed by the occurrence id.
        assertEquals(-1_500_000L, taken.quantityDeltaScaled)
        assertEquals("occ", taken.doseConsumptionKey)
        // No consumption when tracking is off or the profile does not match the supply's owner.
        assertFalse(SupplyLedger.shouldConsume(supply.copy(trackingEnabled = false), "owner"))
        assertFalse(SupplyLedger.shouldConsume(supply, "someone-else"))
    }

    @Test fun configurationStartsWithABaselineChangesOnlySettingsWhileTrackingAndDisablesWhenOff() {
        val draft = AddMedicationDraft(startDate = LocalDate.of(2030, 1, 1), trackSupply = true, supplyQuantity = "20", amountPerDose = "2", lowSupplyAlert = "4")
        val existing = listOf(entry(5_000_000L))
        // Tracking was off, so turning it on writes a baseline of 20 - 5 = 15 to land on the
        // drafted quantity of 20.
        val start = SupplyConfiguration.change(draft, "owner", "m", supply.copy(trackingEnabled = false), existing, 7L)!!
        assertEquals(2_000_000L, start.supply.amountPerDoseScaled)
        assertEquals(SupplyLedgerTypes.BASELINE, start.ledgerEntry?.transactionType)
        assertEquals(15_000_000L, start.ledgerEntry?.quantityDeltaScaled)
        // With tracking already on, only the settings change and no ledger entry is written.
        val settingsOnly = SupplyConfiguration.change(draft, "owner", "m", supply, existing, 7L)!!
        assertNull(settingsOnly.ledgerEntry)
        assertEquals(4_000_000L, settingsOnly.supply.lowSupplyThresholdScaled)
        val off = SupplyConfiguration.change(draft.copy(trackSupply = false), "owner", "m", supply, existing, 7L)!!
        assertFalse(off.supply.trackingEnabled)
        assertNull(off.ledgerEntry)
        // Tracking off with no existing supply gives null.
        assertNull(SupplyConfiguration.change(draft.copy(trackSupply = false), "owner", "m", null, emptyList(), 7L))
    }

    @Test fun refillRowsShowTrackedActiveMedicationsLowFirst() {
        fun med(id: String, name: String, active: Boolean = true) = MedicationEntity(id, "owner", name, null, null, active, 0, 0)
        val medications = listOf(med("a", "zinc"), med("b", "Aspirin"), med("c", "Biotin"), med("d", "Old", active = false), med("e", "Untracked"))
        val supplies = listOf("a", "b", "c", "d").map { supply.copy(medicationId = it) } + supply.copy(medicationId = "e", trackingEnabled = false)
        val entries = listOf(entry(3_000_000L, "a"), entry(9_000_000L, "b"), entry(6_000_000L, "c"))
        // d is inactive and e is untracked, so both are left out.
        val rows = RefillProjection.rows(medications, supplies, entries)
        // a (balance 3, at or below 5) is low and comes first. Aspirin (9) and Biotin (6) follow
        // by name, not by balance.
        assertEquals(listOf("a", "b", "c"), rows.map { it.medicationId })
        assertEquals(listOf(true, false, false), rows.map { it.low })
        assertEquals("1 medication is running low", RefillProjection.card(rows).description)
        // With no rows the card offers "Set up".
        assertEquals("Set up", RefillProjection.card(emptyList()).action)

        val details = SupplyDetailsProjection.present(med("a", "zinc"), supply.copy(medicationId = "a"), entries, "owner")!!
        // The balance of 3 and the 1.5 per dose are formatted with plural unit labels.
        assertEquals("3 tablets", details.estimatedSupply)
        assertEquals("1.5 tablets", details.amountPerDose)
        assertTrue(details.low)
        // Another profile gets no details.
        assertNull(SupplyDetailsProjection.present(med("a", "zinc"), supply.copy(medicationId = "a"), entries, "someone-else"))
        // The singular form is used only for exactly 1; 0 takes the plural.
        assertEquals("tablet", SupplyUnits.label(SupplyUnit.TABLET, 1_000_000L))
        assertEquals("patches", SupplyUnits.label(SupplyUnit.PATCH, 0L))
    }

    @Test fun takenDoseIsRecordedOnceAndConsumesSupplyOnce() = runBlocking {
        // The fake's `close` returns `closeResult`, and inserting a consumption flips `consumed`
        // so a repeat call sees it.
        val writer = object : DoseTakenWriter {
            var closeResult = 1
            var consumed = false
            val events = mutableListOf<DoseEventEntity>()
            val ledger = mutableListOf<SupplyLedgerEntryEntity>()
            override suspend fun close(occurrenceId: String, state: String, closedAtEpochMillis: Long) = closeResult
            override suspend fun appendEvent(event: DoseEventEntity) { events += event }
            override suspend fun supply(medicationId: String) = supply
            override suspend fun alreadyConsumed(occurrenceId: String) = consumed
            override suspend fun insertConsumption(entry: SupplyLedgerEntryEntity): Boolean { ledger += entry; consumed = true; return true }
        }
        val occurrence = DoseOccurrenceEntity("occ", "s", "m", "owner", 0L, "UTC", lifecycleState = "PENDING")
        // The first call closes the occurrence, logs a TAKEN event by the owner and consumes 1.5.
        assertTrue(DoseTakenRecording.apply(occurrence, 5L, "ev", writer))
        assertEquals("TAKEN", writer.events.single().eventType)
        assertEquals("owner", writer.events.single().actorId)
        assertEquals(-1_500_000L, writer.ledger.single().quantityDeltaScaled)
        // Already consumed: recorded, no second consumption. Already closed: nothing at all.
        assertTrue(DoseTakenRecording.apply(occurrence, 6L, "ev2", writer))
        assertEquals(1, writer.ledger.size)
        // When `close` changes no row, `apply` returns false and appends no event, so the event
        // count stays at 2.
        writer.closeResult = 0
        assertFalse(DoseTakenRecording.apply(occurrence, 7L, "ev3", writer))
        assertEquals(2, writer.events.size)
    }
}
