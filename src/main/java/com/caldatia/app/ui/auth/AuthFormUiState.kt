package com.caldatia.app.ui.auth

import com.caldatia.app.domain.auth.AuthErrorCode

/** Busy, error and reset-email state of an auth form. */
data class AuthFormUiState(
    val isBusy: Boolean = false,
    val error: AuthErrorCode? = null,
    val resetEmailSent: Boolean = false,
)
