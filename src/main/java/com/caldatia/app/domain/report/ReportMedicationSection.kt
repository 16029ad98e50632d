package com.caldatia.app.domain.report

import com.caldatia.app.domain.dashboard.AdherenceSummary

/**
 * One section of the report — a medication's block, with its adherence [summary],
 * the [awaiting] count and its schedule as plain text lines.
 */
data class ReportMedicationSection(
    val medicationId: String,
    val name: String,
    /** The medication's display dosage. */
    val dosage: String,
    val summary: AdherenceSummary,
    /** Count of doses still awaiting a decision. */
    val awaiting: Int,
    val scheduleLines: List<String>,
)
