package com.caldatia.app.ui.report

import java.io.File
import java.time.LocalDate

/**
 * UI state for the adherence-report screen.
 */
data class AdherenceReportUiState(
    /** Active medications to choose from. */
    val active: List<ReportMedicationChoice> = emptyList(),
    /** Archived medications available for historical reports. */
    val past: List<ReportMedicationChoice> = emptyList(),
    /** The "All medications" default; the initial selected state. */
    val allMedications: Boolean = true,
    /** The single medication the report is limited to, if any. */
    val selectedMedicationId: String? = null,
    /** Selected period (default Week). */
    val period: ReportPeriodChoice = ReportPeriodChoice.WEEK,
    val customFrom: LocalDate? = null,
    val customTo: LocalDate? = null,
    /** Validation error for the selected period, if any. */
    val formError: String? = null,
    /** Whether the "no data" message is shown. */
    val showEmpty: Boolean = false,
    /** A generation is in flight. */
    val generating: Boolean = false,
    /** The generated report; null before generation. */
    val previewFile: File? = null,
    /** One-shot request to leave the screen. */
    val requestLeave: Boolean = false,
    /** Transient message surfaced as a snackbar. */
    val notice: String? = null,
)
