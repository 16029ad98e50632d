package com.caldatia.app.domain.dashboard

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure presentation logic for the Home dashboard: picks the "needs attention" doses, the next
 * upcoming dose, the missed-dose reminder, and the history rows from raw [DoseRecord]s.
 *
 * All times are caller supplied, so the logic is deterministic under test.
 */
object DosePresentation {

    /** A pending dose whose scheduled time is still within this many millis is "needing attention". */
    private const val WINDOW_MS: Long = 24L * 60L * 60L * 1_000L

    private val historyStates = setOf(
        "TAKEN",
        "SKIPPED",
        "UNACKNOWLEDGED",
        "SNOOZED"
    )

    /**
     * Pending doses that are already due and still need an action. Null when nothing is pending.
     * Chronological (earliest-due first). A dose is included only while it is within the
     * [WINDOW_MS] window after its schedule.
     */
    fun needsAttention(
        doses: List<DoseRecord>,
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale
    ): NeedsAttention? {
        // The window runs from the scheduled time up to 24 hours later, with the end excluded. A
        // dose scheduled exactly 24 hours before now is dropped. Snoozed doses never appear here.
        val pending = doses
            .filter { it.lifecycleState == "PENDING" }
            .filter { it.scheduledAtEpochMillis <= nowEpochMillis }
            .filter { it.scheduledAtEpochMillis + WINDOW_MS > nowEpochMillis }
            .sortedBy { it.scheduledAtEpochMillis }
        if (pending.isEmpty()) return null

        val items = pending.map { dose ->
            AttentionItem(dose.occurrenceId, dayAndTime(dose.scheduledAtEpochMillis, nowEpochMillis, zone, locale))
        }
        // The clock time is only shown when exactly one dose needs attention.
        val single = pending.singleOrNull()
        return NeedsAttention(
            count = pending.size,
            scheduledClock = single?.let { clock(it.scheduledAtEpochMillis, zone, locale) },
            items = items
        )
    }

    /** The next dose still ahead, by when it is due (a snooze moves its due time) or scheduled. Null
     * when nothing upcoming remains. */
    fun upcoming(
        doses: List<DoseRecord>,
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale
    ): UpcomingMedication? {
        // When two doses share a trigger time, the first in list order is chosen.
        val next = doses
            .filter { it.lifecycleState == "PENDING" || it.lifecycleState == "SNOOZED" }
            .filter { triggerAt(it) > nowEpochMillis }
            .minByOrNull { triggerAt(it) }
            ?: return null
        // A snoozed dose is labelled by its snooze end, not by its original schedule.
        val trigger = triggerAt(next)
        return UpcomingMedication(
            medicationName = next.medicationName,
            dosage = next.dosage.takeIf { !it.isNullOrBlank() },
            whenLabel = dayAndTime(trigger, nowEpochMillis, zone, locale),
            relativeLabel = relative(trigger, nowEpochMillis)
        )
    }

    /** The newest dose missed for the 24-hour window, or null when none. */
    fun missed(
        doses: List<DoseRecord>,
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale
    ): MissedDoseAlert? {
        val unacknowledged = doses.filter { it.lifecycleState == "UNACKNOWLEDGED" }
        if (unacknowledged.isEmpty()) return null
        // The non-null assertion holds because the list was checked to be non-empty. The closed
        // time ranks before the scheduled time, and among equal keys the first dose in list order
        // wins.
        val newest = unacknowledged.maxByOrNull { it.closedAtEpochMillis ?: it.scheduledAtEpochMillis }!!
        return MissedDoseAlert(
            unacknowledged.size,
            newest.medicationName,
            dayAndTime(newest.scheduledAtEpochMillis, nowEpochMillis, zone, locale)
        )
    }

    /** Doses taken, skipped, missed or snoozed, newest first by resolution time. */
    fun history(
        doses: List<DoseRecord>,
        nowEpochMillis: Long,
        zone: ZoneId,
        locale: Locale
    ): List<HistoryEntry> {
        // The sort is stable, so entries with equal resolution times keep their input order.
        return doses
            .filter { it.lifecycleState in historyStates }
            .map { dose ->
                val resolvedAt = dose.closedAtEpochMillis
                    ?: dose.snoozedUntilEpochMillis
                    ?: dose.scheduledAtEpochMillis
                // The detail is null when a snoozed dose has no snooze end, or when a taken or
                // skipped dose has no closed time.
                val detail = when (dose.lifecycleState) {
                    // Snoozed doses are described by their snooze end time.
                    "SNOOZED" -> dose.snoozedUntilEpochMillis
                        ?.let { "Snoozed until ${clock(it, zone, locale)}" }
                    "UNACKNOWLEDGED" -> "No response in the 24-hour window"
                    else -> dose.closedAtEpochMillis
                        ?.let { "Marked ${dayAndTime(it, nowEpochMillis, zone, locale)}" }
                }
                HistoryEntry(
                    medicationName = dose.medicationName,
                    dosage = dose.dosage.takeIf { !it.isNullOrBlank() },
                    whenLabel = dayAndTime(dose.scheduledAtEpochMillis, nowEpochMillis, zone, locale),
                    statusLabel = statusLabel(dose.lifecycleState),
                    actionLabel = detail,
                    sortEpochMillis = resolvedAt,
                    occurrenceId = dose.occurrenceId,
                    // True for taken, skipped and missed doses; false for snoozed ones.
                    canCorrect = dose.lifecycleState == "TAKEN" ||
                        dose.lifecycleState == "SKIPPED" ||
                        dose.lifecycleState == "UNACKNOWLEDGED"
                )
            }
            .sortedByDescending { it.sortEpochMillis }
    }

    fun dayAndTime(epochMillis: Long, nowEpochMillis: Long, zone: ZoneId, locale: Locale): String =
        "${dayLabel(epochMillis, nowEpochMillis, zone, locale)}, ${clock(epochMillis, zone, locale)}"

    fun relative(triggerAtEpochMillis: Long, nowEpochMillis: Long): String {
        // Integer division truncates, so 119 seconds ahead gives 1 minute. The coercion turns a
        // trigger already past into 0, which reads "In less than a minute".
        val minutes = ((triggerAtEpochMillis - nowEpochMillis) / 60_000L).coerceAtLeast(0L)
        return when {
            minutes < 1L -> "In less than a minute"
            minutes < 60L -> "In $minutes min"
            else -> {
                val hours = minutes / 60L
                val remainder = minutes % 60L
                // For example, 150 minutes gives "In 2 hr 30 min" and 120 minutes gives "In 2 hr".
                if (remainder == 0L) "In $hours hr" else "In $hours hr $remainder min"
            }
        }
    }

    /** The snooze end time if set, otherwise the scheduled time. */
    private fun triggerAt(dose: DoseRecord): Long = dose.snoozedUntilEpochMillis ?: dose.scheduledAtEpochMillis

    /**
     * History only passes states from historyStates, so the fallback label covers any other state.
     */
    private fun statusLabel(state: String): String = when (state) {
        "TAKEN" -> "Taken"
        "SKIPPED" -> "Skipped"
        "UNACKNOWLEDGED" -> "Missed"
        "SNOOZED" -> "Snoozed"
        else -> "Pending"
    }

    /**
     * Only today and the next day get words. Yesterday and all other days use the short date
     * pattern.
     */
    private fun dayLabel(epochMillis: Long, nowEpochMillis: Long, zone: ZoneId, locale: Locale): String {
        val day: LocalDate = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today: LocalDate = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        return when (day) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> DateTimeFormatter.ofPattern("EEE, MMM d", locale).format(day)
        }
    }

    /**
     * This is a 12-hour clock, so 14:05 shows as "2:05 PM" in an English locale.
     */
    private fun clock(epochMillis: Long, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofPattern("h:mm a", locale).format(Instant.ofEpochMilli(epochMillis).atZone(zone))
}
