package com.caldatia.app.domain.dashboard

/**
 * A raw dose occurrence as the Home dashboard needs it: the medication it belongs to, when it is
 * due, when it was resolved (or snoozed until), and its lifecycle state. Date-times are epoch
 * millis; [DosePresentation] turns them into labels.
 *
 * `scheduledAtEpochMillis` is the base scheduled instant; a snooze sets `snoozedUntilEpochMillis`.
 */
data class DoseRecord(
    val medicationName: String,
    val dosage: String?,
    val scheduledAtEpochMillis: Long,
    val snoozedUntilEpochMillis: Long?,
    val closedAtEpochMillis: Long?,
    val lifecycleState: String,
    /** Occurrence id of the dose. Empty when unknown. */
    val occurrenceId: String = ""
)
