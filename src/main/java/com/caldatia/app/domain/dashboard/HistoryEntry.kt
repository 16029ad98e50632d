package com.caldatia.app.domain.dashboard

/** A dose entry in the history list. */
data class HistoryEntry(
    val medicationName: String,
    val dosage: String?,
    val whenLabel: String,
    val statusLabel: String,
    val actionLabel: String?,
    /** Instant used to sort entries. */
    val sortEpochMillis: Long,
    /** Occurrence identifier of the dose. */
    val occurrenceId: String = "",
    /** Whether the entry can be corrected. */
    val canCorrect: Boolean = false,
)
