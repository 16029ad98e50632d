/*
 * Turns the session stream and one medication's repository streams into screen state, and sends
 * quantity edits to the repository. The session flow is collected twice: once to build the state
 * and once in init to cache the user id that updateQuantity reads, so an edit made before the
 * first session arrives is rejected.
 */
package com.caldatia.app.ui.supply

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.supply.SupplyDetailsProjection
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SupplyDetailsViewModel(
    private val medicationId: String,
    private val repository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    // Id of the signed-in user, kept in sync with the session flow.
    private var profileId: String? = null

    /**
     * flatMapLatest drops the repository streams whenever the user id changes. The state stays
     * active for five seconds after the last subscriber leaves.
     */
    val state: StateFlow<SupplyDetailsUiState> = sessions
        .map { (it as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { signedProfileId ->
            if (signedProfileId.isNullOrBlank()) {
                // Signing out or a blank id gives an empty, non-loading state instead of keeping
                // the old user's content.
                flowOf(SupplyDetailsUiState(false, null))
            } else {
                // A new state is emitted each time any of the three streams changes, once all
                // three have emitted.
                combine(
                    repository.observeMedication(medicationId),
                    repository.observeMedicationSupply(medicationId),
                    repository.observeMedicationLedger(medicationId),
                ) { medication, supply, ledger ->
                    SupplyDetailsUiState(
                        false,
                        content = SupplyDetailsProjection.present(medication, supply, ledger, signedProfileId),
                    )
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SupplyDetailsUiState())

    init {
        // If the session is anything other than SignedIn, profileId is reset to null.
        viewModelScope.launch { sessions.collect { profileId = (it as? AppSession.SignedIn)?.account?.userId } }
    }

    fun updateQuantity(quantityText: String, onFinished: (Boolean) -> Unit) {
        val currentProfileId = profileId
        if (currentProfileId.isNullOrBlank()) { onFinished(false); return }
        viewModelScope.launch {
            // Any exception from the update is reported as false through onFinished instead of
            // being thrown.
            val result = runCatching {
                repository.updateSupplyQuantity(
                    medicationId,
                    currentProfileId,
                    quantityText,
                    System.currentTimeMillis(),
                )
            }
            onFinished(result.isSuccess)
        }
    }

    class Factory(
        private val medicationId: String,
        private val repository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        /**
         * The requested modelClass is ignored, so this factory always returns a
         * SupplyDetailsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SupplyDetailsViewModel(medicationId, repository, sessions) as T
    }
}
