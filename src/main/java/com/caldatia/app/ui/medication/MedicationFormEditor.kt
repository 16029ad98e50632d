package com.caldatia.app.ui.medication

import com.caldatia.app.domain.medication.AddMedicationDraft
import kotlinx.coroutines.flow.StateFlow

/**
 * Contrato compartido para el formulario de medicamento.
 */
interface MedicationFormEditor {
    val uiState: StateFlow<AddMedicationUiState>
    /**
     * The transform receives the current draft and returns the one that replaces it.
     */
    fun updateDraft(transform: (AddMedicationDraft) -> AddMedicationDraft)
    fun save()
    fun consumeSaveSuccess()
    fun showFormError(message: String)
}
