package com.caldatia.app.domain.report

/**
 * One concrete scheduled-dose row in the report table. Dates and times are pre-formatted labels;
 * [scheduledAtEpochMillis] keeps the precise scheduled instant.
 */
data class ReportDoseRow(
    val scheduledAtEpochMillis: Long,
    val dateLabel: String,
    val timeLabel: String,
    val medicationName: String,
    val dosage: String,
    val statusLabel: String,
)
