/*
 * Checks how adherence reports are built and laid out. Report periods are turned into millisecond
 * windows and labels in the New York zone. The builder filters one profile's dose occurrences into
 * rows, a summary and per-medication sections. The layout then wraps those cells into pages with a
 * fixed-width text measurer. The `build` helper feeds the builder one fixed window so each test
 * varies only mode, medication and occurrences.
 */
package com.caldatia.app.domain.report

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportRulesTest {
    /**
     * New York is used so the custom range can cross the daylight-saving change of Mar 10, 2030.
     */
    private val zone = ZoneId.of("America/New_York")
    /**
     * Reads the text as local wall-clock time in `zone`, so expected millis follow the zone's
     * offset on that date.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()

    @Test fun periodsRunFromTheirStartToNowOrTheEndOfTheLastDay() {
        // Wednesday 15:00 is the reference time; the expected week start is Monday Mar 11 at 00:00
        // and the end is `now` itself, not the end of the week.
        val now = at("2030-03-13T15:00") // Wednesday
        val week = ReportPeriods.thisWeek(now, zone, Locale.US)
        assertEquals(at("2030-03-11T00:00"), week.startInclusive)
        assertEquals(now, week.endInclusive)
        assertEquals("This Week, Mar 11, 2030 – Mar 13, 2030", week.label)
        val month = ReportPeriods.thisMonth(now, zone, Locale.US)
        assertEquals(at("2030-03-01T00:00"), month.startInclusive)
        assertEquals("This Month, March 2030", month.label)
        // A past range across the DST change (Mar 10) ends at the last millisecond of its last day.
        val custom = ReportPeriods.custom(LocalDate.of(2030, 3, 9), LocalDate.of(2030, 3, 10), LocalDate.of(2030, 3, 13), now, zone, Locale.US)!!
        assertEquals(at("2030-03-09T00:00"), custom.startInclusive)
        // The end is the next local midnight minus 1 ms, so the 23-hour Mar 10 is covered exactly;
        // adding a fixed 24 hours would overshoot by an hour.
        assertEquals(at("2030-03-11T00:00") - 1, custom.endInclusive)
        assertEquals("Custom, Mar 9, 2030 – Mar 10, 2030", custom.label)
        // A range whose last day is today stops at `now` instead of at the end of the day.
        assertEquals(now, ReportPeriods.custom(LocalDate.of(2030, 3, 13), LocalDate.of(2030, 3, 13), LocalDate.of(2030, 3, 13), now, zone, Locale.US)!!.endInclusive)
        // A start after the end gives null.
        assertNull(ReportPeriods.custom(LocalDate.of(2030, 3, 12), LocalDate.of(2030, 3, 11), LocalDate.of(2030, 3, 13), now, zone, Locale.US))
        // An end date after today (Mar 14 against Mar 13) also gives null.
        assertNull(ReportPeriods.custom(LocalDate.of(2030, 3, 12), LocalDate.of(2030, 3, 14), LocalDate.of(2030, 3, 13), now, zone, Locale.US))
    }

    /**
     * Zinc has a dosage and aspirin has none; aspirin is lowercase, so the section order shows how
     * names are sorted.
     */
    private val meds = listOf(
        MedicationEntity("m1", "owner", "Zinc", "5 mg", null, true, 0, 0),
        MedicationEntity("m2", "owner", "aspirin", null, null, true, 0, 0),
    )
    /**
     * Each occurrence gets schedule id "s-" plus the medication id, zone "UTC" and the
     * medication's display name; profile defaults to "owner".
     */
    private fun occ(id: String, med: String, time: String, state: String, profile: String = "owner") =
        DoseOccurrenceEntity(id, "s-$med", med, profile, at(time), "UTC", lifecycleState = state, medicationDisplayName = if (med == "m1") "Zinc" else "aspirin")

    /**
     * The patient name is blank ("  "). The window runs Mar 11 00:00 to Mar 13 23:59. The last two
     * instants are both Wednesday 15:00.
     */
    private fun build(mode: ReportMode, medicationId: String?, occurrences: List<DoseOccurrenceEntity>) = AdherenceReportBuilder.build(
        "owner", "  ", mode, medicationId, "This Week", at("2030-03-11T00:00"), at("2030-03-13T23:59"), at("2030-03-13T15:00"),
        at("2030-03-13T15:00"), zone, Locale.US, meds, occurrences, emptyList(),
    )

    @Test fun reportKeepsTheProfilesElapsedDosesInTheWindow() {
        val occurrences = listOf(
            occ("a", "m1", "2030-03-12T08:00", "TAKEN"),
            occ("b", "m2", "2030-03-11T08:00", "UNACKNOWLEDGED"),
            occ("c", "m1", "2030-03-13T08:00", "PENDING"),
            occ("d", "m1", "2030-03-13T20:00", "PENDING"), // after now
            occ("e", "m1", "2030-03-10T08:00", "TAKEN"), // before the window
            occ("f", "m1", "2030-03-12T09:00", "TAKEN", profile = "other"),
        )
        // Of the six occurrences, only b, a and c survive: d is after now, e is before the window,
        // and f belongs to another profile.
        val report = (build(ReportMode.ALL, null, occurrences) as ReportBuild.Ready).report
        // The blank name argument falls back to "Patient".
        assertEquals("Patient", report.patientName)
        // Rows run by time: b (Mar 11, unacknowledged, shown as Missed), a (Mar 12, Taken), c
        // (today 08:00, pending, Awaiting response).
        assertEquals(listOf("Missed", "Taken", "Awaiting response"), report.rows.map { it.statusLabel })
        assertEquals(listOf("Mar 11, 2030", "8:00 AM"), listOf(report.rows[0].dateLabel, report.rows[0].timeLabel))
        // One taken out of one taken plus one missed gives 50; the awaiting dose is left out of
        // the base, or the result would be 33.
        assertEquals(50, report.summary.percent)
        assertEquals(1, report.awaiting)
        // Sections sort without regard to case; plain character order would put "Zinc" before
        // "aspirin".
        assertEquals(listOf("aspirin", "Zinc"), report.sections.map { it.name })
        // A medication with no dosage shows an em dash.
        assertEquals(listOf("—", "5 mg"), report.sections.map { it.dosage })

        val single = (build(ReportMode.SINGLE, "m1", occurrences) as ReportBuild.Ready).report
        // In single mode the scope label joins the name and the dosage.
        assertEquals("Zinc, 5 mg", single.scopeLabel)
        // Only a and c remain for m1; b belongs to m2.
        assertEquals(2, single.rows.size)
        // An id with no matching medication gives Unavailable rather than an empty report.
        assertEquals(ReportBuild.Unavailable, build(ReportMode.SINGLE, "missing", occurrences))
        // The last two occurrences are e (before the window) and f (other profile), so nothing is
        // left and the result is NoHistory.
        assertEquals(ReportBuild.NoHistory, build(ReportMode.ALL, null, occurrences.takeLast(2)))
    }

    @Test fun layoutWrapsCellsAndBreaksPagesWithFooters() {
        // Every character is 5 pt wide.
        val measurer = object : ReportTextMeasurer {
            // A fixed 5 pt per character makes every wrap and page break predictable.
            override fun width(text: String, size: Float, emphasis: Boolean) = text.length * 5f
        }
        val base = (build(ReportMode.ALL, null, listOf(occ("a", "m1", "2030-03-12T08:00", "TAKEN"))) as ReportBuild.Ready).report
        // Sixty rows with long medication names force more than one page.
        val rows = (1..60).map { base.rows.single().copy(medicationName = "Extended release long medication name number $it") }
        val pages = AdherenceReportLayout.paginate(base.copy(rows = rows), measurer)
        assertTrue(pages.size > 1)
        pages.forEachIndexed { index, page ->
            assertTrue(page.text().contains("Page ${index + 1} of ${pages.size}"))
            val textOps = page.ops.filter { it.text != null }
            // Every text op must sit between the top of the page and PAGE_HEIGHT.
            assertTrue(textOps.all { it.y in 0f..AdherenceReportLayout.PAGE_HEIGHT })
            // Rules run from the left margin towards the right, never with a zero end.
            assertTrue(page.ops.filter { it.rule }.all { it.x2 > it.x && it.y2 == it.y })
        }
        val first = pages.first().text()
        assertTrue(first.contains("Adherence: 100%"))
        // The medication column is 156 pt wide (150 pt usable): 30 characters at most per line, three lines at most.
        val nameLines = pages.first().ops.filter { it.text != null && it.size == 9f && it.x == 54f + 86f + 78f }.map { it.text!! }
        assertTrue(nameLines.isNotEmpty())
        assertTrue(nameLines.all { it.length <= 30 })
        // "Extended release long" has 21 characters; adding " medication" would reach 32, past the
        // 30 limit, so the line breaks there.
        assertEquals(listOf("Extended release long", "medication name number 1"), nameLines.take(2))
        // The page after the first carries the "Dose History" heading.
        assertTrue(pages[1].text().contains("Dose History"))

        // A name too long for three lines keeps its third line full and ends it with an ellipsis.
        val long = base.rows.single().copy(medicationName = "Extended release long medication name with many more words than three lines can hold")
        val cut = AdherenceReportLayout.paginate(base.copy(rows = listOf(long)), measurer).first()
            .ops.filter { it.text != null && it.size == 9f && it.x == 54f + 86f + 78f }.map { it.text!! }
        // The second line is exactly 30 characters. The third is cut to 29 characters plus the
        // ellipsis, which also makes 30.
        assertEquals(listOf("Extended release long", "medication name with many more", "words than three lines can ho…"), cut)

        // A medication section with many schedule lines continues on the next page above the footer.
        val section = base.sections.first().copy(scheduleLines = (1..60).map { "Every day at 8:00 AM, dose $it" })
        val breakdown = AdherenceReportLayout.paginate(base.copy(sections = listOf(section)), measurer)
        assertTrue(breakdown.size > 1)
        // Ops of size 8 are left out of the check; all other text stays at y 660 or less, clear of
        // the footer.
        breakdown.forEach { page -> assertTrue(page.ops.filter { it.text != null && it.size != 8f }.all { it.y <= 660f }) }
        // The 60th schedule line is still drawn, so the overflow moved to a later page instead of
        // being dropped.
        assertTrue(breakdown.flatMap { it.ops }.any { it.text == "Every day at 8:00 AM, dose 60" })
    }
}
