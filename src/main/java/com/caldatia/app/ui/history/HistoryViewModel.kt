/*
 * Turns the app's session stream into a live list of dose history entries for the signed-in
 * account. Each session maps to a user id, and a new id cancels the previous repository
 * subscription. That profile's care occurrences then become history entries. The Factory builds
 * the view model from a supplied repository and session flow.
 */
package com.caldatia.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.dashboard.DosePresentation
import com.caldatia.app.domain.dashboard.HistoryEntry
import com.caldatia.app.domain.history.HistoryDoseRecords
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HistoryViewModel(
    medicationRepository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * Upstream work continues for 5 seconds after the last collector leaves, and the list starts
     * out empty.
     */
    val entries: StateFlow<List<HistoryEntry>> = sessions
        .map { (it as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { profileId ->
            if (profileId.isNullOrBlank()) {
                // Signed-out sessions and blank ids skip the repository.
                flowOf(emptyList())
            } else {
                // Time, zone and locale are read only when a snapshot arrives.
                medicationRepository.observeCare(profileId).map { snapshot ->
                    DosePresentation.history(
                        HistoryDoseRecords.fromProfile(profileId, snapshot.occurrences),
                        System.currentTimeMillis(),
                        ZoneId.systemDefault(),
                        Locale.getDefault(),
                    )
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        // modelClass is ignored, so any requested type receives a HistoryViewModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HistoryViewModel(
            medicationRepository,
            sessions,
        ) as T
    }
}
