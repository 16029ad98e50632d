/*
 * Feeds each session's user id, or null, into a PremiumTrialController and exposes its ui state;
 * actions run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package com.caldatia.app.ui.premium

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.entitlement.PremiumTrialUi
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.session.AppSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PremiumTrialViewModel(
    repository: EntitlementRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * The ui property below is this controller's own flow, read directly.
     */
    private val controller = PremiumTrialController(repository)
    val ui: StateFlow<PremiumTrialUi> = controller.ui

    init {
        // Collection lasts until the ViewModel is cleared, so later session changes also reach the
        // controller.
        viewModelScope.launch {
            // Only a signed-in session carries a user; anything else clears it.
            sessions.collect { session ->
                controller.onUser((session as? AppSession.SignedIn)?.account?.userId)
            }
        }
    }

    fun primaryAction() {
        viewModelScope.launch { controller.primaryAction() }
    }

    class Factory(
        private val repository: EntitlementRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked; each request yields a PremiumTrialViewModel sharing this
            // repository and session flow.
            return PremiumTrialViewModel(repository, sessions) as T
        }
    }
}
