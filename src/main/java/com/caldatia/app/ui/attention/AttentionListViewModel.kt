/*
 * Turns the current session into a live list of doses needing attention. The signed-in user's id
 * selects that user's care stream from the repository. Each snapshot is filtered and formatted
 * with the current time, zone and locale. The result is held as a StateFlow for the UI.
 */
package com.caldatia.app.ui.attention

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.dashboard.AttentionItem
import com.caldatia.app.domain.dashboard.DashboardDoseLists
import com.caldatia.app.domain.dashboard.DosePresentation
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Backs the full list of doses that need attention for the signed-in user. */
@OptIn(ExperimentalCoroutinesApi::class)
class AttentionListViewModel(
    medicationRepository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * flatMapLatest cancels the previous user's stream when the session changes. stateIn starts
     * with an empty list and keeps upstream running for five seconds after the last collector
     * leaves.
     */
    val items: StateFlow<List<AttentionItem>> =
        sessions
            .map { (it as? AppSession.SignedIn)?.account?.userId }
            .flatMapLatest { userId ->
                if (userId.isNullOrBlank()) {
                    // Signed-out sessions and blank user ids both yield an empty list.
                    flowOf(emptyList())
                } else {
                    // The clock is read only when a snapshot arrives, so time-based output is
                    // recomputed only on repository emissions. A null presentation becomes an
                    // empty list.
                    medicationRepository.observeCare(userId).map { snapshot ->
                        DosePresentation.needsAttention(
                            DashboardDoseLists.needsAttention(snapshot.occurrences, snapshot.medications),
                            System.currentTimeMillis(),
                            ZoneId.systemDefault(),
                            Locale.getDefault(),
                        )
                            ?.items
                            .orEmpty()
                    }
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        // The cast is unchecked: an AttentionListViewModel is returned whatever modelClass asks
        // for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AttentionListViewModel(
                medicationRepository = medicationRepository,
                sessions = sessions,
            ) as T
    }
}
