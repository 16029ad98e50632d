/*
 * Holds one finished adherence report: header labels, overall summary and awaiting count, schedule
 * lines, per-medication sections and dated dose rows.
 */
package com.caldatia.app.domain.report

import com.caldatia.app.domain.dashboard.AdherenceSummary

data class AdherenceReport(
    val mode: ReportMode,
    val patientName: String,
    val periodLabel: String,
    val scopeLabel: String,
    val generatedDateLabel: String,
    val summary: AdherenceSummary,
    val awaiting: Int,
    val scheduleLines: List<String>,
    val sections: List<ReportMedicationSection>,
    val rows: List<ReportDoseRow>,
)
