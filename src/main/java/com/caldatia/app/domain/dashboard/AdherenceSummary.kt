package com.caldatia.app.domain.dashboard

/** Adherence counts for the window. */
data class AdherenceSummary(
    val taken: Int = 0,
    val skipped: Int = 0,
    val missed: Int = 0,
    /** Taken ÷ resolutions, 0..100 — null when nothing has resolved yet. */
    val percent: Int? = null,
) {
    /** Doses that got an answer. Awaiting doses are excluded. */
    val resolved: Int get() = taken + skipped + missed
}
