/*
 * Snapshot of the medication detail screen; its defaults describe a screen that is still loading
 * and shows empty text.
 */
package com.caldatia.app.ui.medication

/**
 * Dates, times, supply and dosage are held as display strings, not parsed values.
 */
data class MedicationDetailUiState(
    val loading: Boolean = true,
    val missing: Boolean = false,
    val name: String = "",
    val dosage: String? = null,
    val times: List<String> = emptyList(),
    val repeat: String = "",
    val start: String = "",
    val end: String = "",
    val deleting: Boolean = false,
    val deleteError: String? = null,
    val deleted: Boolean = false,
    val estimatedSupply: String? = null,
    val perDose: String? = null,
    val lowAlert: String? = null,
    val supplyLow: Boolean = false,
)
