/*
 * Exposes a per-user on/off voice reminder setting to the UI and writes changes back through the
 * application. The enabled state follows the signed-in user's id from the session flow and
 * switches to that user's stored setting, falling back to false when signed out or when the id is
 * blank.
 */
package com.caldatia.app.ui.reminder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VoiceRemindersViewModel(
    private val application: NisaMedApplication,
    sessions: Flow<AppSession>,
) : ViewModel() {

    val enabled: StateFlow<Boolean> = sessions
        .map { session -> (session as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { userId ->
            if (userId.isNullOrBlank()) {
                flowOf(false)
            } else {
                application.observeVoiceReminderEnabled(userId)
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = false,
        )

    fun setEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Takes one current session from the auth repository rather than the constructor flow;
            // without a signed-in user nothing is written.
            val userId = (application.authRepository.session.first() as? AppSession.SignedIn)
                ?.account
                ?.userId
                ?: return@launch
            application.setVoiceReminderEnabled(userId, enabled)
        }
    }

    class Factory(
        private val application: NisaMedApplication,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this view model is returned whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            VoiceRemindersViewModel(application, sessions) as T
    }
}
