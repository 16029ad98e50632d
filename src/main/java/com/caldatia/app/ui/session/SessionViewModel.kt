/*
 * Exposes the auth repository's session to the UI as a StateFlow and passes onboarding,
 * notification and sign-out actions on to the repositories. A nested factory supplies both
 * repositories.
 */
package com.caldatia.app.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.AuthRepository
import com.caldatia.app.domain.repository.ProfileRepository
import com.caldatia.app.domain.session.AppSession
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SessionViewModel(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    /**
     * Collection starts eagerly, so the value stays Unknown only until the repository emits its
     * first session.
     */
    val session: StateFlow<AppSession> = authRepository.session
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = AppSession.Unknown,
        )

    /**
     * This and completeOnboarding suspend in the caller's scope, so the caller can wait for them
     * to finish.
     */
    suspend fun acknowledgeNotifications() {
        profileRepository.acknowledgeNotifications()
    }

    suspend fun completeOnboarding() {
        profileRepository.completeOnboarding()
    }

    /**
     * Launched in viewModelScope, so the call returns at once and is cancelled if the view model
     * is cleared.
     */
    fun signOut() {
        viewModelScope.launch {
            authRepository.signOut()
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
        private val profileRepository: ProfileRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SessionViewModel(authRepository, profileRepository) as T
    }
}
