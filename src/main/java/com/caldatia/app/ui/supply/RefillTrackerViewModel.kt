/*
 * Exposes the signed-in account's refill rows and writes supply quantity changes for that account.
 * The session flow is collected twice: once to drive the observed rows, and once to cache the user
 * id that writes use.
 */
package com.caldatia.app.ui.supply

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.supply.RefillRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class RefillTrackerViewModel(
    private val repository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    // User id of the signed-in account, kept in sync with the session flow.
    private var profileId: String? = null

    /**
     * Whenever the user id changes, transformLatest cancels the previous repository observation;
     * signed-out sessions and blank ids produce an empty list. Sharing stops five seconds after
     * the last subscriber leaves.
     */
    val rows: StateFlow<List<RefillRow>> =
        sessions
            .map { (it as? AppSession.SignedIn)?.account?.userId }
            .transformLatest { id -> emitAll(if (id.isNullOrBlank()) flowOf(emptyList()) else repository.observeRefill(id)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch { sessions.collect { profileId = (it as? AppSession.SignedIn)?.account?.userId } }
    }

    fun updateQuantity(medicationId: String, quantityText: String, onFinished: (Boolean) -> Unit) {
        // Owner is captured before launching, so a later session change cannot redirect this
        // write. Until the init collector sees a signed-in session, it is null and the call
        // reports false at once.
        val owner = profileId
        if (owner.isNullOrBlank()) {
            onFinished(false)
            return
        }
        // Any exception from the repository becomes false. The quantity is passed on as unparsed
        // text.
        viewModelScope.launch { onFinished(runCatching { repository.updateSupplyQuantity(medicationId, owner, quantityText, System.currentTimeMillis()) }.isSuccess) }
    }

    class Factory(
        private val repository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RefillTrackerViewModel(repository, sessions) as T
    }
}
