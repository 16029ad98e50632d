package com.caldatia.app.ui.medication

/**
 * Display model for one row of the medication list.
 */
data class MedicationListItem(
    val id: String,
    val name: String,
    val dosage: String?,
    val scheduleLabel: String,
    val statusLabel: String,
)
