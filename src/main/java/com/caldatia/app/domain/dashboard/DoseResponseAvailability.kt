package com.caldatia.app.domain.dashboard

/**
 * Rules for whether a dose can still be answered.
 *
 * A dose is responsive only while it is still open (`PENDING` or `SNOOZED`) and
 * was scheduled within the last [WINDOW_MS] milliseconds, a 24-hour window.
 * After [SNOOZE_LIMIT] snoozes, Snooze is no longer offered.
 */
object DoseResponseAvailability {

    /** Per-dose snoozes allowed before Snooze is withdrawn. */
    const val SNOOZE_LIMIT: Int = 3

    /** Rolling response window after a dose's scheduled time (24 hours). */
    const val WINDOW_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * @property canRespond whether any response is offered.
     * @property canSnooze whether Snooze is offered; implies [canRespond].
     */
    data class Actions(
        val occurrenceId: String,
        val canRespond: Boolean,
        val canSnooze: Boolean,
    )

    private val OPEN_STATES = setOf("PENDING", "SNOOZED")

    fun evaluate(
        occurrenceId: String,
        lifecycleState: String,
        scheduledAtEpochMillis: Long,
        snoozeCount: Int,
        nowEpochMillis: Long,
    ): Actions {
        /**
         * The comparison is strict, so a dose scheduled exactly WINDOW_MS ago is closed: scheduled
         * at 0 with now at 86_400_000 gives false. Doses scheduled in the future are inside the
         * window.
         */
        val withinWindow = scheduledAtEpochMillis + WINDOW_MS > nowEpochMillis
        val canRespond = withinWindow && lifecycleState in OPEN_STATES
        /**
         * This builds on canRespond, so a closed dose never offers Snooze, and a snoozeCount of 3
         * or more withdraws it.
         */
        val canSnooze = canRespond && snoozeCount < SNOOZE_LIMIT
        return Actions(occurrenceId, canRespond, canSnooze)
    }
}
