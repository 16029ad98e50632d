/*
 * Clamps snooze length and limits how many snoozes are allowed.
 */
package com.caldatia.app.domain.reminder

/** Bounded, clock-independent snooze policy. Callers pass all time through parameters. */
object SnoozeTiming {
    const val MIN_MINUTES = 5
    const val MAX_MINUTES = 60
    const val DEFAULT_MINUTES = 10
    const val MAX_COUNT = 3

    fun acceptedMinutes(requested: Int): Int = requested.coerceIn(MIN_MINUTES, MAX_MINUTES)

    /**
     * Example: requesting 2 minutes is raised to 5, giving now + 300,000 ms; requesting 90 is
     * capped at 60.
     */
    fun untilEpochMillis(nowEpochMillis: Long, requestedMinutes: Int): Long =
        nowEpochMillis + acceptedMinutes(requestedMinutes) * 60_000L

    /**
     * Counts 0–2 pass and the third snooze is the last. Snoozing is refused once now passes
     * scheduled time + windowMs.
     */
    fun allowed(
        snoozeCount: Int,
        nowEpochMillis: Long,
        scheduledAtEpochMillis: Long,
        windowMs: Long,
    ): Boolean = snoozeCount < MAX_COUNT &&
        nowEpochMillis <= scheduledAtEpochMillis + windowMs
}
