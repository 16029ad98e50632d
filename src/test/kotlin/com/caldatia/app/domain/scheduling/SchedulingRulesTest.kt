/*
 * Checks the scheduling rules against fixed dates in 2030. `RecurrenceDates.triggerInstants` turns
 * a schedule into the next trigger instants strictly after a given time, up to a count. It covers
 * weekday masks, every-N-days stepping, listed dates, start and end windows, and daylight-saving
 * gaps. `OccurrenceStockPlan` tops up future pending doses. `MedicationScheduleText` builds the
 * schedule label. The `schedule` helper fills a `ScheduleEntity` with defaults so each case states
 * only what differs.
 */
package com.caldatia.app.domain.scheduling

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SchedulingRulesTest {
    private val utc = ZoneId.of("UTC")
    /**
     * Parses local time in the given zone, UTC by default, into epoch millis.
     */
    private fun at(text: String, zone: ZoneId = utc) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
    /**
     * Defaults: mask 127 (all seven day bits), weekly-mask type, 08:00 in UTC, no start and no
     * end.
     */
    private fun schedule(
        mask: Int = 127,
        type: String = "WEEKLY_MASK",
        interval: Int? = null,
        start: String? = null,
        endMode: String = "NONE",
        afterDays: Int? = null,
        endDate: String? = null,
        zone: String = "UTC",
        hour: Int = 8,
        minute: Int = 0,
    ) = ScheduleEntity("s", "m", hour, minute, mask, zone, true, type, interval, start, endMode, afterDays, endDate)

    @Test fun weeklyMaskPicksTheMaskedWeekdaysStrictlyAfterFrom() {
        // Mon(1) + Wed(4) + Fri(16); from Monday 2030-01-07 08:00 exactly, so that dose is not included.
        val legacy = RecurrenceDates.triggerInstants(schedule(mask = 21), emptyList(), at("2030-01-07T08:00"), 3)
        // Mask 21 is 1 + 4 + 16. From Monday 08:00 the results are Wed Jan 9, Fri Jan 11 and Mon
        // Jan 14, stopping at the count of 3.
        assertEquals(listOf(at("2030-01-09T08:00"), at("2030-01-11T08:00"), at("2030-01-14T08:00")), legacy)
        // With a start and an end date, nothing before the start or after the end.
        val windowed = RecurrenceDates.triggerInstants(
            schedule(mask = 64 + 1, start = "2030-01-10", endMode = "ON_DATE", endDate = "2030-01-14"),
            emptyList(), at("2030-01-01T00:00"), 10,
        )
        assertEquals(listOf(at("2030-01-13T08:00"), at("2030-01-14T08:00")), windowed)
    }

    @Test fun everyNDaysSteppingFromTheStartAndAfterDaysWindow() {
        // Start Jan 1, every 3 days, from Jan 11: the next is Jan 13 (ceiling step), the window of 20 days ends Jan 20.
        val dates = RecurrenceDates.triggerInstants(
            schedule(type = "EVERY_N_DAYS", interval = 3, start = "2030-01-01", endMode = "AFTER_DAYS", afterDays = 20),
            emptyList(), at("2030-01-11T12:00"), 10,
        )
        // From Jan 11 12:00, ten days have passed since the start and ceil(10/3) = 4, so the next
        // dose is 12 days in: Jan 13. Then Jan 16 and Jan 19. Jan 22 falls past the 20-day window
        // of Jan 1 to Jan 20.
        assertEquals(listOf(at("2030-01-13T08:00"), at("2030-01-16T08:00"), at("2030-01-19T08:00")), dates)
    }

    @Test fun selectedDatesKeepOnlyValidDatesInsideTheWindow() {
        val dates = RecurrenceDates.triggerInstants(
            schedule(type = "SELECTED_DATES", start = "2030-01-05", endMode = "ON_DATE", endDate = "2030-01-20"),
            listOf("2030-01-21", "2030-01-04", "junk", "2030-01-06", "2030-01-06", "2030-01-10"),
            at("2030-01-01T00:00"), 10,
        )
        // Jan 21 is after the end, Jan 4 is before the start and "junk" does not parse. The
        // duplicate Jan 6 appears once, and the output is sorted.
        assertEquals(listOf(at("2030-01-06T08:00"), at("2030-01-10T08:00")), dates)
        // An end date before the start yields nothing.
        assertTrue(
            RecurrenceDates.triggerInstants(
                schedule(start = "2030-01-05", endMode = "ON_DATE", endDate = "2030-01-04"), emptyList(), 0L, 5,
            ).isEmpty(),
        )
    }

    @Test fun localTimeInADaylightSavingGapMovesForward() {
        val newYork = ZoneId.of("America/New_York")
        val dates = RecurrenceDates.triggerInstants(
            schedule(zone = "America/New_York", hour = 2, minute = 30, start = "2030-03-10"), emptyList(),
            at("2030-03-09T12:00", newYork), 1,
        )
        // Clocks jump from 02:00 to 03:00 in New York on Mar 10, 2030, so 02:30 does not exist and
        // moves forward by the gap to 03:30.
        assertEquals(listOf(at("2030-03-10T03:30", newYork)), dates)
    }

    @Test fun stockPlanTopsUpToThirtyFutureDosesWithoutRepeatingInstants() {
        val medication = MedicationEntity("m", "owner", "Aspirin", "100 mg", null, true, 0, 0)
        val now = at("2030-01-01T00:00")
        val day = 86_400_000L
        // 28 future pending doses on days 1..28, plus a taken one in the past, which is not stock.
        val existing = (1..28).map { occurrence("o$it", at("2030-01-01T08:00") + (it - 1) * day, "PENDING") } +
            occurrence("past", now - day, "TAKEN")
        val planned = OccurrenceStockPlan.plan(schedule(), medication, existing, emptyList(), now)
        // Existing doses fill Jan 1 to Jan 28 at 08:00 and the past taken dose is not counted.
        // Only Jan 29 and Jan 30 are added to reach 30, with no instant repeated.
        assertEquals(listOf(at("2030-01-29T08:00"), at("2030-01-30T08:00")), planned.map { it.scheduledAtEpochMillis })
        assertTrue(planned.all { it.lifecycleState == "PENDING" && it.medicationDisplayName == "Aspirin" && it.profileId == "owner" })
        // With no existing doses, a full stock of 30 is planned.
        assertEquals(30, OccurrenceStockPlan.plan(schedule(), medication, emptyList(), emptyList(), now).size)
        // Full stock: nothing more.
        val full = (1..30).map { occurrence("f$it", now + it * day, "SNOOZED") }
        assertTrue(OccurrenceStockPlan.plan(schedule(), medication, full, emptyList(), now).isEmpty())
    }

    @Test fun scheduleLabelNamesRecurrenceTimeAndEnd() {
        // The parts are joined with " · "; minute 5 prints as "8:05".
        assertEquals(
            "Every 3 days · 8:05 AM · ends after 10 days",
            MedicationScheduleText.label(schedule(type = "EVERY_N_DAYS", interval = 3, endMode = "AFTER_DAYS", afterDays = 10, minute = 5), Locale.US),
        )
        assertEquals(
            "Mon, Wed, Fri · 2:30 PM · until Jan 5, 2030",
            MedicationScheduleText.label(schedule(mask = 21, hour = 14, minute = 30, endMode = "ON_DATE", endDate = "2030-01-05"), Locale.US),
        )
        // Mask 127 reads as "Every day", and with no end the label has only two parts.
        assertEquals("Every day · 8:00 AM", MedicationScheduleText.label(schedule(), Locale.US))
    }

    private fun occurrence(id: String, at: Long, state: String) =
        DoseOccurrenceEntity(id, "s", "m", "owner", at, "UTC", lifecycleState = state)
}
