/*
 * Checks the medication rules. AddMedicationDrafts edits, validates and maps a draft to
 * medication, schedule and selected-date rows. MedicationEditDraft reads those rows back into a
 * draft, and MedicationEditIds reuses schedule ids on edit. MedicationRetirement deletes and
 * retires rows through a writer. The draft and plan tests form a round trip: a draft becomes a
 * plan, the plan's rows become an edit draft, and that draft should equal the input once trimmed
 * and sorted.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.supply.SupplyUnit
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MedicationRulesTest {
    private val today = LocalDate.of(2030, 1, 7)
    /**
     * The name and dosage are padded so the plan's trimming can be seen.
     */
    private val draft = AddMedicationDraft(name = " Aspirin ", dosage = " 100 mg ", times = listOf(ReminderTime(8, 0)), startDate = today)

    @Test fun draftEditsKeepTimesUniqueAndReportTheFirstProblem() {
        val twoTimes = AddMedicationDrafts.addTime(draft, ReminderTime(7, 30))
        // 7:30 is added after 8:00 but sorts before it.
        assertEquals(listOf(ReminderTime(7, 30), ReminderTime(8, 0)), twoTimes.times)
        assertEquals("That time is already added.", AddMedicationDrafts.addTime(twoTimes, ReminderTime(8, 0)).fieldError)
        // Hour 24 is refused, and the draft keeps its single time.
        assertEquals("Add a reminder time.", AddMedicationDrafts.addTime(draft, ReminderTime(24, 0)).fieldError)
        // A blank name is reported before the missing times: only the first problem is returned.
        assertEquals("Enter a medication name.", AddMedicationDrafts.validate(draft.copy(name = " ", times = emptyList()), today))
        assertEquals("Choose at least one day.", AddMedicationDrafts.validate(draft.copy(repeat = RepeatOption.SPECIFIC_DAYS), today))
        // A past start is refused unless it equals the retained start date, as when editing keeps
        // the original start.
        assertEquals("Choose today or a future date.", AddMedicationDrafts.validate(draft.copy(startDate = today.minusDays(1)), today))
        assertNull(AddMedicationDrafts.validate(draft.copy(startDate = today.minusDays(1), retainedStartDate = today.minusDays(1)), today))
        assertEquals(
            "Enter the current supply as a number that is zero or more.",
            AddMedicationDrafts.validate(draft.copy(trackSupply = true, supplyQuantity = "x"), today),
        )
        // A later start drops selected dates before it; an end date before the start is refused.
        val dated = draft.copy(repeat = RepeatOption.SELECTED_DATES, selectedDates = listOf(today, today.plusDays(3)))
        // Moving the start to tomorrow drops today from the selected dates and sets a notice.
        val moved = AddMedicationDrafts.setStart(dated, today.plusDays(1), today)
        assertEquals(listOf(today.plusDays(3)), moved.selectedDates)
        assertEquals("Dates outside this schedule were removed.", moved.fieldError)
        assertEquals("Choose an end date on or after the start date.", AddMedicationDrafts.setEndDate(moved, today, today).fieldError)
        // "After 3 days" counts the start day, so the inclusive end is start + 2.
        assertEquals(today.plusDays(2), AddMedicationDrafts.inclusiveEnd(draft.copy(end = EndOption.AFTER_DAYS, afterDays = "3")))
        // A leading plus sign is not a valid day count.
        assertNull(positiveDayCount("+3"))
    }

    @Test fun planMapsTheDraftToRowsAndTheEditDraftReadsThemBack() {
        val input = draft.copy(
            times = listOf(ReminderTime(20, 15), ReminderTime(8, 0)),
            repeat = RepeatOption.SPECIFIC_DAYS, weekdayMask = 21,
            end = EndOption.ON_DATE, endDate = today.plusDays(30),
        )
        // Schedule ids are given in clock order, so "s1" goes to 8:00 even though 20:15 comes
        // first in the draft.
        val plan = AddMedicationDrafts.toPlan(input, "owner", 5L, ZoneId.of("Europe/Berlin"), "m", listOf("s1", "s2"), today, "subj")
        assertEquals(listOf("Aspirin", "100 mg", null, "subj"), plan.medication.let { listOf(it.name, it.dosage, it.instructions, it.subjectId) })
        val first = plan.schedules.first()
        // The end date today + 30 is 2030-02-06, stored as an ISO date with the Berlin zone id.
        assertEquals(listOf<Any?>("s1", 8, 0, 21, "Europe/Berlin", "WEEKLY_MASK", "2030-01-07", "ON_DATE", "2030-02-06"),
            listOf(first.id, first.localHour, first.localMinute, first.daysOfWeekMask, first.timezoneId, first.recurrenceType, first.startLocalDate, first.endMode, first.endLocalDate))
        assertEquals(listOf(20, 15), plan.schedules[1].let { listOf(it.localHour, it.localMinute) })

        // Scaled amounts read back as text: 2_000_000 becomes "2" and 3_500_000 becomes "3.5".
        val supply = MedicationSupplyEntity("m", "owner", true, "CAPSULE", 2_000_000L, 3_500_000L, 5L)
        val back = MedicationEditDraft.from(plan.medication, plan.schedules, emptyList(), today, supply)
        // Once the supply fields are reset to their defaults, the read-back draft equals the input
        // with trimmed text and sorted times.
        assertEquals(input.copy(name = "Aspirin", dosage = "100 mg", times = listOf(ReminderTime(8, 0), ReminderTime(20, 15))), back.copy(
            trackSupply = false, supplyUnit = SupplyUnit.TABLET, amountPerDose = "1", lowSupplyAlert = "5", supplyTrackingWasEnabled = false,
        ))
        assertEquals(listOf<Any>(true, SupplyUnit.CAPSULE, "2", "3.5", true), listOf(back.trackSupply, back.supplyUnit, back.amountPerDose, back.lowSupplyAlert, back.supplyTrackingWasEnabled))

        val dates = AddMedicationDrafts.toPlan(
            draft.copy(repeat = RepeatOption.SELECTED_DATES, selectedDates = listOf(today.plusDays(2), today)),
            "owner", 5L, ZoneId.of("UTC"), "m", listOf("s1"), today,
        )
        // Selected dates are stored sorted as ISO dates, and reading them back keeps that order.
        assertEquals(listOf("2030-01-07", "2030-01-09"), dates.selectedDates.map { it.localDate })
        assertEquals(listOf("2030-01-07", "2030-01-09"), MedicationEditDraft.from(dates.medication, dates.schedules, dates.selectedDates.map { it.localDate }, today).selectedDates.map { it.toString() })
    }

    @Test fun editIdsReuseActiveSchedulesInClockOrderAndRetireTheRest() {
        fun schedule(id: String, hour: Int, active: Boolean = true) = ScheduleEntity(id, "m", hour, 0, 127, "UTC", active)
        val existing = listOf(schedule("late", 20), schedule("early", 8), schedule("old", 6, active = false))
        // Active schedules are reused in clock order (8:00 before 20:00), and the inactive one
        // never is. The third id comes from the generator with index 2.
        assertEquals(ScheduleIdAssignment(listOf("early", "late", "new-2"), emptyList()), MedicationEditIds.assign(existing, 3) { "new-$it" })
        // Needing one id reuses the earliest schedule and returns "late" to be retired.
        assertEquals(ScheduleIdAssignment(listOf("early"), listOf("late")), MedicationEditIds.assign(existing, 1) { "new-$it" })
    }

    @Test fun retirementRemovesOnlyFutureOpenDosesAndMarksTheMedicationInactive() = runBlocking {
        val medication = MedicationEntity("m", "owner", "Aspirin", null, null, true, 1L, 1L)
        val writes = mutableListOf<String>()
        var retired: MedicationEntity? = null
        fun occ(id: String, at: Long, state: String) = DoseOccurrenceEntity(id, "s", "m", "owner", at, "UTC", lifecycleState = state)
        val writer = object : MedicationRetirementWriter {
            override suspend fun schedules(medicationId: String) = listOf(ScheduleEntity("s", "m", 8, 0, 127, "UTC", true))
            override suspend fun occurrences(scheduleIds: List<String>) = listOf(occ("past", 50L, "PENDING"), occ("future", 150L, "PENDING"), occ("done", 150L, "TAKEN"))
            override suspend fun deleteEvents(occurrenceIds: List<String>) { writes += "events$occurrenceIds" }
            override suspend fun deleteOccurrences(occurrenceIds: List<String>) { writes += "occurrences$occurrenceIds" }
            override suspend fun retireSchedules(medicationId: String) { writes += "schedules" }
            override suspend fun retireMedication(medication: MedicationEntity) { retired = medication }
        }
        // At time 100 only the open dose after it is removed: the past pending dose and the taken
        // dose stay.
        val result = MedicationRetirement.apply(medication, "owner", 100L, writer)
        assertEquals(listOf("future"), result.removedFuture.map { it.id })
        // Events are deleted before their occurrences, and schedules are retired last.
        assertEquals(listOf("events[future]", "occurrences[future]", "schedules"), writes)
        assertFalse(retired!!.isActive)
        assertEquals(100L, retired!!.updatedAtEpochMillis)
        // An inactive medication only reports alreadyRetired.
        assertTrue(MedicationRetirement.apply(medication.copy(isActive = false), "owner", 100L, writer).alreadyRetired)
    }
}
