/*
 * Drives the sign-up, login and forgot-password forms by calling AuthRepository inside
 * viewModelScope and turning each AuthOutcome into a fresh AuthFormUiState. Each form has its own
 * state flow. A request first returns early if that form is busy, then marks it busy, awaits the
 * repository, and replaces the state with an idle, error or reset-sent state. Successful sign-ins
 * also emit a one-shot ToCheckpoint navigation event carrying the outcome's checkpoint.
 */
package com.caldatia.app.ui.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.auth.AuthErrorCode
import com.caldatia.app.domain.auth.AuthOutcome
import com.caldatia.app.domain.repository.AuthRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Thin UI-facing coordinator over [AuthRepository]. No business logic here:
 * it tracks a busy flag per screen and emits navigation events on success.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val signUpState = MutableStateFlow(AuthFormUiState())
    private val loginState = MutableStateFlow(AuthFormUiState())
    private val forgotState = MutableStateFlow(AuthFormUiState())
    /**
     * There is no replay, so an event emitted while nothing collects is lost. The one-slot buffer
     * lets emit return without waiting on a slow collector for one pending event.
     */
    private val navigationEvents = MutableSharedFlow<AuthNavigation>(extraBufferCapacity = 1)

    val signUp: StateFlow<AuthFormUiState> = signUpState.asStateFlow()
    val login: StateFlow<AuthFormUiState> = loginState.asStateFlow()
    val forgot: StateFlow<AuthFormUiState> = forgotState.asStateFlow()
    val navigation: SharedFlow<AuthNavigation> = navigationEvents.asSharedFlow()

    fun signInWithGoogle(activity: Activity, fromLogin: Boolean) {
        // Google sign-in is offered on both screens, so this flag decides which form shows the
        // progress or error.
        val target = if (fromLogin) loginState else signUpState
        // viewModelScope runs on Dispatchers.Main.immediate, so a main-thread caller gets the busy
        // flag set before launch returns, and a quick second tap returns here.
        if (target.value.isBusy) return
        viewModelScope.launch {
            // Replacing the whole state also clears any error left from an earlier attempt.
            target.value = AuthFormUiState(isBusy = true)
            // Any outcome not matched below, such as PasswordResetSent, shows as a Generic error
            // on this form.
            when (val outcome = authRepository.signInWithGoogle(activity)) {
                is AuthOutcome.SignedIn -> {
                    target.value = AuthFormUiState()
                    navigationEvents.emit(AuthNavigation.ToCheckpoint(outcome.checkpoint))
                }
                // Cancelling returns the form to idle with no error shown.
                AuthOutcome.Cancelled -> target.value = AuthFormUiState()
                is AuthOutcome.Failed -> target.value =
                    AuthFormUiState(error = outcome.error)
                else ->
                    target.value = AuthFormUiState(error = AuthErrorCode.Generic)
            }
        }
    }

    fun createAccount(
        email: String,
        password: String,
    ) {
        if (signUpState.value.isBusy) return
        viewModelScope.launch {
            signUpState.value = AuthFormUiState(isBusy = true)
            applySignIn(signUpState, authRepository.createEmailAccount(email, password))
        }
    }

    fun signInWithEmail(
        email: String,
        password: String,
    ) {
        if (loginState.value.isBusy) return
        viewModelScope.launch {
            loginState.value = AuthFormUiState(isBusy = true)
            applySignIn(loginState, authRepository.signInWithEmail(email, password))
        }
    }

    fun sendPasswordReset(email: String) {
        if (forgotState.value.isBusy) return
        viewModelScope.launch {
            forgotState.value = AuthFormUiState(isBusy = true)
            // SignedIn or Cancelled results land in the else branch here as a Generic error.
            when (val outcome = authRepository.sendPasswordReset(email)) {
                AuthOutcome.PasswordResetSent -> {
                    // resetEmailSent is the only signal the forgot-password form gets on success.
                    forgotState.value = AuthFormUiState(resetEmailSent = true)
                }
                is AuthOutcome.Failed ->
                    forgotState.value = AuthFormUiState(error = outcome.error)
                else -> forgotState.value = AuthFormUiState(error = AuthErrorCode.Generic)
            }
        }
    }

    /**
     * Shared result mapping for the email flows, mirroring the Google branch: reset on success or
     * cancel, otherwise carry the failure's code.
     */
    private suspend fun applySignIn(
        target: MutableStateFlow<AuthFormUiState>,
        outcome: AuthOutcome,
    ) {
        when (outcome) {
            is AuthOutcome.SignedIn -> {
                target.value = AuthFormUiState()
                // The state is reset before emitting, so the form is no longer busy when the
                // screen navigates away.
                navigationEvents.emit(AuthNavigation.ToCheckpoint(outcome.checkpoint))
            }
            AuthOutcome.Cancelled -> target.value = AuthFormUiState()
            is AuthOutcome.Failed ->
                target.value = AuthFormUiState(error = outcome.error)
            else ->
                target.value = AuthFormUiState(error = AuthErrorCode.Generic)
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because an AuthViewModel is built whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(authRepository) as T
    }
}
