/*
 * Turns the app's session stream into a live weekly adherence summary for the signed-in user. Each
 * session is reduced to a user id, and transformLatest cancels the previous repository observation
 * whenever a new id arrives, so only the latest user's care snapshots are summarized. Each
 * snapshot's occurrences are filtered, wrapped as dose records and summarized against the current
 * time and system zone, and the result is held as a StateFlow in the view model scope.
 */
package com.caldatia.app.ui.adherence

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.dashboard.AdherenceSummary
import com.caldatia.app.domain.dashboard.DoseRecord
import com.caldatia.app.domain.dashboard.WeeklyAdherence
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import java.time.ZoneId

/** Summarizes weekly adherence for the signed-in user's doses of current medications. */
@OptIn(ExperimentalCoroutinesApi::class)
class AdherenceSummaryViewModel(
    medicationRepository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a brief gap does not restart observation; collectors see an empty summary until
     * the first emission.
     */
    val summary: StateFlow<AdherenceSummary> = sessions
        .map { (it as? AppSession.SignedIn)?.account?.userId }
        .transformLatest { userId ->
            if (userId.isNullOrBlank()) {
                // A signed-out session, or a null or blank id, yields an empty summary without
                // touching the repository.
                emit(AdherenceSummary())
            } else {
                emitAll(
                    medicationRepository.observeCare(userId).map { snapshot ->
                        val activeMedicationIds = snapshot.medications.map { it.id }.toSet()
                        // Time and zone are read once per snapshot, so the week window moves only
                        // when the repository emits again.
                        WeeklyAdherence.summarize(
                            snapshot.occurrences.mapNotNull { occurrence ->
                                if (occurrence.medicationId !in activeMedicationIds) {
                                    // Occurrences whose medication id is not among the snapshot's
                                    // medications are left out of the summary.
                                    return@mapNotNull null
                                }
                                DoseRecord(
                                    medicationName = "",
                                    dosage = null,
                                    scheduledAtEpochMillis = occurrence.scheduledAtEpochMillis,
                                    snoozedUntilEpochMillis = occurrence.snoozedUntilEpochMillis,
                                    closedAtEpochMillis = occurrence.closedAtEpochMillis,
                                    lifecycleState = occurrence.lifecycleState,
                                    occurrenceId = occurrence.id,
                                )
                            },
                            nowEpochMillis = System.currentTimeMillis(),
                            zone = ZoneId.systemDefault(),
                        )
                    },
                )
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AdherenceSummary(),
        )

    class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        // Whatever class is requested, this returns an AdherenceSummaryViewModel, so the factory
        // is only valid for that type.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AdherenceSummaryViewModel(medicationRepository, sessions) as T
    }
}
