package com.caldatia.app.ui.profile

/**
 * UI state for Profile Setup.
 */
data class ProfileSetupUiState(
    val preferredName: String = "",
    val subject: String = "myself",
    val gender: String? = null,
    val simpleMode: Boolean = false,
    val photoPath: String? = null,
    val nameError: String? = null,
    val formError: String? = null,
    val isSaving: Boolean = false,
    val photoRevision: Int = 0
)
