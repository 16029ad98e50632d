package com.caldatia.app.ui.medication

/**
 * Modelo de vista para una fila de la lista de medicamentos.
 */
data class MedicationListItem(
    val id: String,
    val name: String,
    val dosage: String?,
    val scheduleLabel: String,
    val statusLabel: String,
)
