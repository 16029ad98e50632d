/*
 * Carries one medication choice for a report, with a dosage that may be null.
 */
package com.caldatia.app.ui.report

data class ReportMedicationChoice(
    val id: String,
    val name: String,
    val dosage: String?,
)
