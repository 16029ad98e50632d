/*
 * Holds a labelled time range whose start and end are both inclusive.
 */
package com.caldatia.app.domain.report

data class ReportWindow(
    val startInclusive: Long,
    val endInclusive: Long,
    val label: String,
)
