package com.caldatia.app.domain.dashboard

import kotlin.math.roundToInt

/**
 * Pure, platform-free adherence rollup over lifecycle states. Inputs are the plain `lifecycleState`
 * strings of the occurrences in the window, so the rule is unit-testable without Room or Compose.
 *
 * Only true resolutions count: taken, skipped, missed (UNACKNOWLEDGED). Pending and snoozed are
 * still owed, so they are tracked apart in [awaiting] and never drag the percentage down.
 */
object AdherenceCounts {
    fun summarize(lifecycleStates: Iterable<String>): AdherenceSummary {
        var taken = 0
        var skipped = 0
        var missed = 0
        for (state in lifecycleStates) {
            // States other than these three, including PENDING and SNOOZED, are ignored here.
            when (state) {
                "TAKEN" -> taken++
                "SKIPPED" -> skipped++
                "UNACKNOWLEDGED" -> missed++
            }
        }
        val resolved = taken + skipped + missed
        // Null avoids dividing by zero. For example, 2 taken of 3 resolved gives 66.67, which
        // rounds to 67.
        val percent = if (resolved == 0) null else (taken * 100.0 / resolved).roundToInt()
        return AdherenceSummary(taken, skipped, missed, percent)
    }

    /** Doses still owed an answer: pending or snoozed (not yet a resolution). */
    fun awaiting(lifecycleStates: Iterable<String>): Int =
        lifecycleStates.count { it == "PENDING" || it == "SNOOZED" }
}
