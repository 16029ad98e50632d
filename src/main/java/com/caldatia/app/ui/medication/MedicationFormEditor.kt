/*
 * Form screens read uiState and send edits, saves and error messages only through this contract.
 */
package com.caldatia.app.ui.medication

import com.caldatia.app.domain.medication.AddMedicationDraft
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared contract for the medication form.
 */
interface MedicationFormEditor {
    val uiState: StateFlow<AddMedicationUiState>
    /**
     * Each edit is a function from the old draft to the new one.
     */
    fun updateDraft(transform: (AddMedicationDraft) -> AddMedicationDraft)
    fun save()
    fun consumeSaveSuccess()
    fun showFormError(message: String)
}
