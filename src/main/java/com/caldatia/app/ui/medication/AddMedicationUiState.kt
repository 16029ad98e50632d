package com.caldatia.app.ui.medication

import com.caldatia.app.domain.medication.AddMedicationDraft

/** What the screen renders. */
data class AddMedicationUiState(
    val draft: AddMedicationDraft,
    val isSaving: Boolean = false,
    val saveSucceeded: Boolean = false,
    val errorMessage: String? = null,
    val ready: Boolean = true,
    val addingFor: String? = null,
    val requestLeave: Boolean = false
)
