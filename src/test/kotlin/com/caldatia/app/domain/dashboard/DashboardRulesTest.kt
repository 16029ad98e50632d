/*
 * Checks the pure dashboard rules on DoseRecord and entity lists: adherence totals, the weekly
 * window, the 24-hour needs-attention window, the next trigger with snoozes, missed and history
 * rows, response limits and how lists join medications. All times are epoch milliseconds built
 * from UTC local times around a fixed Wednesday noon. Labels are formatted in Locale.US, so clock
 * strings like "10:00 AM" can be compared exactly.
 */
package com.caldatia.app.domain.dashboard

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardRulesTest {
    private val zone = ZoneId.of("UTC")
    /**
     * Reads the local date and time as UTC and returns epoch milliseconds.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
    private val now = at("2030-01-09T12:00") // a Wednesday
    private val hour = 3_600_000L

    /**
     * The default id joins the scheduled time and the state, so records that differ in either get
     * distinct ids.
     */
    private fun dose(state: String, scheduled: Long, closed: Long? = null, snoozedUntil: Long? = null, name: String = "Aspirin", id: String = "o$scheduled$state") =
        DoseRecord(name, "100 mg", scheduled, snoozedUntil, closed, state, id)

    @Test fun adherenceCountsOnlyResolutionsOfThisWeekSoFar() {
        val summary = AdherenceCounts.summarize(listOf("TAKEN", "TAKEN", "SKIPPED", "PENDING", "SNOOZED"))
        assertEquals(AdherenceSummary(2, 1, 0, 67), summary)
        assertNull(AdherenceCounts.summarize(listOf("PENDING")).percent)
        assertEquals(2, AdherenceCounts.awaiting(listOf("PENDING", "SNOOZED", "TAKEN")))
        val week = WeeklyAdherence.summarize(
            listOf(
                dose("TAKEN", at("2030-01-07T00:00")), // Monday midnight counts
                dose("UNACKNOWLEDGED", at("2030-01-06T23:59")), // last week
                dose("TAKEN", now + 1), // future
                dose("SKIPPED", now),
            ),
            now, zone,
        )
        // Only the Monday-midnight take and the skip at exactly now fall in this week so far: 1 of
        // 2 gives 50.
        assertEquals(AdherenceSummary(1, 1, 0, 50), week)
    }

    @Test fun needsAttentionIsPendingDueWithinTwentyFourHours() {
        // Only the pending dose 2 hours old qualifies: 24 hours ago is outside, a future dose is
        // not yet due, and snoozed doses are left out. now − 2 h is 10:00 AM.
        val attention = DosePresentation.needsAttention(
            listOf(
                dose("PENDING", now - 2 * hour),
                dose("PENDING", now - 24 * hour), // window end excluded
                dose("PENDING", now + hour), // not due yet
                dose("SNOOZED", now - hour),
            ),
            now, zone, Locale.US,
        )!!
        assertEquals(1, attention.count)
        assertEquals("10:00 AM", attention.scheduledClock)
        assertEquals("Today, 10:00 AM", attention.items.single().scheduledLabel)
        assertNull(DosePresentation.needsAttention(listOf(dose("TAKEN", now - hour)), now, zone, Locale.US))
    }

    @Test fun upcomingIsTheNextTriggerCountingSnoozes() {
        // The snoozed dose fires at its snooze end, now + 90 min = 1:30 PM, which beats the
        // pending dose at now + 5 h. Taken doses are ignored.
        val upcoming = DosePresentation.upcoming(
            listOf(
                dose("PENDING", now + 5 * hour, name = "Later"),
                dose("SNOOZED", now - hour, snoozedUntil = now + 90 * 60_000L, name = "Snoozed"),
                dose("TAKEN", now + hour, name = "Done"),
            ),
            now, zone, Locale.US,
        )!!
        assertEquals("Snoozed", upcoming.medicationName)
        assertEquals("Today, 1:30 PM", upcoming.whenLabel)
        assertEquals("In 1 hr 30 min", upcoming.relativeLabel)
        assertEquals("In less than a minute", DosePresentation.relative(now + 59_000L, now))
        // Whole hours drop the minutes part, and 24 hours past noon reads as tomorrow.
        assertEquals("In 2 hr", DosePresentation.relative(now + 2 * hour, now))
        assertEquals("Tomorrow, 12:00 PM", DosePresentation.dayAndTime(now + 24 * hour, now, zone, Locale.US))
    }

    @Test fun missedAndHistoryRows() {
        val missed = DosePresentation.missed(
            listOf(dose("UNACKNOWLEDGED", now - 30 * hour, closed = now - 6 * hour, name = "Old"), dose("UNACKNOWLEDGED", now - 3 * hour, closed = now - 2 * hour, name = "New")),
            now, zone, Locale.US,
        )!!
        assertEquals(2, missed.count)
        // Both missed doses are counted, and the row names the most recently scheduled one.
        assertEquals("New", missed.medicationName)

        // The pending dose gets no history row. The rest come newest scheduled first; the taken
        // row's action label uses its closed time, now − 4 h = 8:00 AM.
        val history = DosePresentation.history(
            listOf(
                dose("TAKEN", now - 5 * hour, closed = now - 4 * hour),
                dose("SNOOZED", now - hour, snoozedUntil = now + 10 * 60_000L),
                dose("PENDING", now - hour),
                dose("UNACKNOWLEDGED", now - 30 * hour, closed = now - 6 * hour),
            ),
            now, zone, Locale.US,
        )
        assertEquals(listOf("Snoozed", "Taken", "Missed"), history.map { it.statusLabel })
        assertEquals(listOf("Snoozed until 12:10 PM", "Marked Today, 8:00 AM", "No response in the 24-hour window"), history.map { it.actionLabel })
        // Snoozed rows cannot be corrected; taken and missed rows can.
        assertEquals(listOf(false, true, true), history.map { it.canCorrect })
    }

    @Test fun responsesOnlyWhileOpenInsideTheWindowAndSnoozeUpToThreeTimes() {
        // With the snooze count at 2 another snooze is allowed; at 3 it is not, though responding
        // still is. A pending dose exactly 24 hours old, or a taken dose, takes no response.
        assertTrue(DoseResponseAvailability.evaluate("o", "SNOOZED", now - hour, 2, now).canSnooze)
        assertFalse(DoseResponseAvailability.evaluate("o", "SNOOZED", now - hour, 3, now).canSnooze)
        assertTrue(DoseResponseAvailability.evaluate("o", "SNOOZED", now - hour, 3, now).canRespond)
        assertFalse(DoseResponseAvailability.evaluate("o", "PENDING", now - 24 * hour, 0, now).canRespond)
        assertFalse(DoseResponseAvailability.evaluate("o", "TAKEN", now, 0, now).canRespond)
    }

    @Test fun dashboardListsJoinScopedMedicationsAndKeepPendingOutOfScopeFromTheSnapshot() {
        val meds = listOf(MedicationEntity("m1", "owner", "Current name", "5 mg", null, true, 0, 0))
        fun occ(id: String, med: String, state: String) =
            DoseOccurrenceEntity(id, "s", med, "owner", 0L, "UTC", lifecycleState = state, medicationDisplayName = "Stored $med")
        // Occurrence "a" has a known medication; "b" and "c" point at a medication missing from
        // the list.
        val occurrences = listOf(occ("a", "m1", "PENDING"), occ("b", "gone", "PENDING"), occ("c", "gone", "SNOOZED"))
        assertEquals(listOf("Current name"), DashboardDoseLists.active(occurrences, meds).map { it.medicationName })
        // active drops occurrences whose medication is not in the list and uses the current
        // medication name. needsAttention keeps the pending out-of-scope dose under its stored
        // name, and drops the snoozed one.
        assertEquals(listOf("Current name", "Stored gone"), DashboardDoseLists.needsAttention(occurrences, meds).map { it.medicationName })
    }
}
