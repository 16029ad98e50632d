/*
 * Turns a profile's medications, dose occurrences and schedules into a printable adherence report,
 * or into a result saying none can be made. build first filters occurrences by profile, closed
 * window, elapsed time, optional single medication and known lifecycle state. It then derives
 * three views from that one filtered list: overall counts, per-medication sections sorted by name,
 * and chronological dose rows with zone-local labels. cell and statusLabel normalise text for
 * display, and the formatters and state set are the only state kept between calls.
 */
package com.caldatia.app.domain.report

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.dashboard.AdherenceCounts
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure, deterministic builder for the print-style adherence report: known lifecycle doses in the
 * closed window that have elapsed by [nowEpochMillis], with Adherence computed via
 * [AdherenceCounts] (awaiting counted separately).
 */
object AdherenceReportBuilder {

    /**
     * The formatters carry no locale of their own; each use calls withLocale, so month names and
     * AM/PM markers follow the caller's locale.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("MMM d, yyyy")
    private val timeFormat = DateTimeFormatter.ofPattern("h:mm a")
    private val generatedFormat = DateTimeFormatter.ofPattern("MMMM d, yyyy")

    /**
     * Occurrences whose lifecycle state is outside this set are dropped before counting, so
     * unrecognised states never reach the summary, sections or rows.
     */
    private val knownStates = setOf(
        "TAKEN",
        "SKIPPED",
        "UNACKNOWLEDGED",
        "PENDING",
        "SNOOZED",
    )

    fun build(
        profileId: String,
        patientName: String,
        mode: ReportMode,
        medicationId: String?,
        periodLabel: String,
        windowStart: Long,
        windowEnd: Long,
        nowEpochMillis: Long,
        generatedAtEpochMillis: Long,
        zone: ZoneId,
        locale: Locale,
        medications: List<MedicationEntity>,
        occurrences: List<DoseOccurrenceEntity>,
        schedules: List<ScheduleEntity>,
    ): ReportBuild {
        // Medications from other profiles are excluded, so neither the SINGLE lookup nor a
        // section's name or schedule can come from another profile's record.
        val scopedMeds = medications.filter { it.profileId == profileId }

        // In SINGLE mode, a medicationId that is null or absent from this profile ends the build
        // with Unavailable before any occurrence is read. Other modes leave singleMedication null,
        // which means no medication filter.
        val singleMedication = if (mode == ReportMode.SINGLE) {
            scopedMeds.firstOrNull { it.id == medicationId } ?: return ReportBuild.Unavailable
        } else null

        // The window includes both ends and is also capped at now. For example, a window of
        // 0..1000 with now at 600 keeps only times 0..600, so future doses inside the window are
        // left out.
        val filtered = occurrences.filter { occurrence ->
            occurrence.profileId == profileId &&
                occurrence.scheduledAtEpochMillis in windowStart..windowEnd &&
                occurrence.scheduledAtEpochMillis <= nowEpochMillis &&
                (singleMedication == null || occurrence.medicationId == singleMedication.id) &&
                occurrence.lifecycleState in knownStates
        }

        // NoHistory differs from Unavailable: the scope was valid but no dose qualified, and
        // returning here keeps the steps below from working on an empty list.
        if (filtered.isEmpty()) return ReportBuild.NoHistory

        // The overall summary and awaiting count come from the same filtered states as the rows,
        // so the totals match the printed rows.
        val lifecycleStates = filtered.map { it.lifecycleState }
        val summary = AdherenceCounts.summarize(lifecycleStates)
        val awaiting = AdherenceCounts.awaiting(lifecycleStates)

        // Each distinct medicationId gets one section. Because a groupBy group always has at least
        // one element, the non-null assertion on the latest occurrence cannot fail. Sections end
        // up ordered by lowercased name, with the id breaking ties.
        val sections = filtered
            .groupBy { it.medicationId }
            .map { (medId, occurrencesForMed) ->
                val entity = scopedMeds.firstOrNull { it.id == medId }
                // Latest occurrence supplies the display name and dosage when the medication record lacks them.
                val fallback = occurrencesForMed.maxByOrNull { it.scheduledAtEpochMillis }!!
                // A blank record name falls through to the occurrence's snapshot name, and a blank
                // snapshot becomes a dash through cell.
                val name = entity?.name?.takeIf { it.isNotBlank() }
                    ?: fallback.medicationDisplayName.cell()
                val dosage = entity?.dosage?.takeIf { it.isNotBlank() }
                    ?: fallback.medicationDosageText.cell()
                val states = occurrencesForMed.map { it.lifecycleState }
                ReportMedicationSection(
                    medicationId = medId,
                    name = name,
                    dosage = dosage,
                    summary = AdherenceCounts.summarize(states),
                    awaiting = AdherenceCounts.awaiting(states),
                    scheduleLines = entity?.let {
                        // A medication with no matching record in this profile gets no schedule
                        // lines, since schedules are looked up from the record.
                        ReportScheduleLines.forMedication(it, schedules, locale)
                    } ?: emptyList(),
                )
            }
            .sortedWith(compareBy({ it.name.lowercase(locale) }, { it.medicationId }))

        // Rows sort by time, then by lowercased snapshot name, then by occurrence id, so doses at
        // the same moment keep a stable order.
        val rows = filtered
            .sortedWith(
                compareBy(
                    { it.scheduledAtEpochMillis },
                    { it.medicationDisplayName.lowercase(locale) },
                    { it.id },
                )
            )
            .map { occurrence ->
                val zoned = Instant.ofEpochMilli(occurrence.scheduledAtEpochMillis).atZone(zone)
                // Date and time labels use the supplied zone, so a late-evening UTC dose can print
                // under the next day in a zone ahead of UTC.
                ReportDoseRow(
                    scheduledAtEpochMillis = occurrence.scheduledAtEpochMillis,
                    dateLabel = dateFormat.withLocale(locale).format(zoned.toLocalDate()),
                    timeLabel = timeFormat.withLocale(locale).format(zoned.toLocalTime()),
                    medicationName = occurrence.medicationDisplayName.cell(),
                    dosage = occurrence.medicationDosageText.cell(),
                    statusLabel = statusLabel(occurrence.lifecycleState),
                )
            }

        // In SINGLE mode the label joins the name and any non-blank dosage with a comma, giving
        // "Name, 10 mg"; a blank dosage leaves the name alone.
        val scopeLabel = if (singleMedication == null) "All medications" else {
            listOfNotNull(
                singleMedication.name,
                singleMedication.dosage?.takeIf { it.isNotBlank() },
            ).joinToString(", ")
        }

        // A blank or whitespace-only patient name prints as "Patient".
        val report = AdherenceReport(
            mode = mode,
            patientName = patientName.trim().ifBlank { "Patient" },
            periodLabel = periodLabel,
            scopeLabel = scopeLabel,
            generatedDateLabel = generatedFormat.withLocale(locale)
                .format(Instant.ofEpochMilli(generatedAtEpochMillis).atZone(zone).toLocalDate()),
            summary = summary,
            awaiting = awaiting,
            scheduleLines = if (singleMedication != null) {
                // Filtering to one medication leaves at most one section, so its schedule lines
                // become the report-level lines. In all-medications mode the lines stay inside
                // each section.
                sections.firstOrNull()?.scheduleLines ?: emptyList()
            } else emptyList(),
            sections = sections,
            rows = rows,
        )
        return ReportBuild.Ready(report)
    }

    /**
     * Null, empty and whitespace-only text all become an em dash, so table cells never print
     * blank.
     */
    private fun String?.cell(): String = this?.trim()?.takeIf { it.isNotEmpty() } ?: "—"

    /**
     * After filtering, PENDING is the only known state without its own branch, so it reads as
     * Awaiting response.
     */
    private fun statusLabel(state: String): String = when (state) {
        "TAKEN" -> "Taken"
        "SKIPPED" -> "Skipped"
        "UNACKNOWLEDGED" -> "Missed"
        "SNOOZED" -> "Snoozed"
        else -> "Awaiting response"
    }
}
