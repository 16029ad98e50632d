/*
 * Holds the fixed wording printed on the adherence report and turns a summary plus an awaiting
 * count into the report's ordered text lines.
 */
package com.caldatia.app.domain.report

import com.caldatia.app.domain.dashboard.AdherenceSummary

/** Canonical copy strings for the medication adherence report. */
object AdherenceReportCopy {
    const val BRAND = "NISA MED"
    const val TITLE = "Medication Adherence Report"

    const val DISCLAIMER =
        "This report summarizes medication adherence information recorded in NISA MED " +
            "for the selected reporting period. It is intended for informational purposes " +
            "and does not provide medical advice, diagnosis, or treatment recommendations."

    const val EMPTY_TITLE = "No dose history found"
    const val EMPTY_BODY = "There are no medication records available for the selected period."
    const val NO_COMPLETED = "No completed doses yet"

    /** Ordered summary lines for the report. */
    fun summaryLines(summary: AdherenceSummary, awaiting: Int): List<String> = buildList {
        add("Resolved Doses: ${summary.resolved}")
        add("Taken: ${summary.taken} | Skipped: ${summary.skipped} | Missed: ${summary.missed}")
        // The awaiting line appears only when at least one dose is awaiting; zero or negative
        // counts omit it.
        if (awaiting > 0) add("Awaiting Response: $awaiting")
        // A percent of 80 prints "Adherence: 80%", while a null percent prints the NO_COMPLETED
        // message instead.
        add(summary.percent?.let { "Adherence: $it%" } ?: NO_COMPLETED)
    }
}
