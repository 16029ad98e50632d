/*
 * Turns the stream of app sessions into display rows for the signed-in user's medications,
 * switching repository observation whenever the user changes. Each row pairs a medication with its
 * active schedules, sorted by time, as text labels. The Factory supplies the repository and
 * session flow.
 */
package com.caldatia.app.ui.medication

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.scheduling.MedicationScheduleText
import com.caldatia.app.domain.session.AppSession
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MedicationsViewModel(
    medicationRepository: MedicationRepository,
    sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * flatMapLatest cancels the previous user's observation when a new session arrives, so rows
     * from an earlier account stop updating. stateIn starts empty and keeps upstream alive five
     * seconds after the last collector leaves.
     */
    val medications: StateFlow<List<MedicationListItem>> = sessions
        .map { (it as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { userId ->
            if (userId.isNullOrBlank()) {
                // Signed-out sessions or blank user ids give an empty list without querying.
                flowOf(emptyList())
            } else {
                medicationRepository.observeCare(userId).map { snapshot ->
                    val locale = Locale.getDefault()
                    // Medications without schedules get no map entry, hence orEmpty below.
                    val schedulesByMedication = snapshot.schedules.groupBy { it.medicationId }
                    snapshot.medications.map { medication ->
                        val schedules = schedulesByMedication[medication.id].orEmpty()
                            .filter { it.isActive }
                            .sortedWith(compareBy({ it.localHour }, { it.localMinute }))
                        // Example: active schedules at 20:00 and 08:30 become two lines, 08:30
                        // first; with none, the label is "No reminder time". A blank dosage
                        // becomes null.
                        MedicationListItem(
                            id = medication.id,
                            name = medication.name,
                            dosage = medication.dosage?.takeIf { it.isNotBlank() },
                            scheduleLabel = schedules.map { MedicationScheduleText.label(it, locale) }
                                .ifEmpty { listOf("No reminder time") }
                                .joinToString("\n"),
                            statusLabel = if (medication.isActive) "Active" else "Paused",
                        )
                    }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        // The cast is unchecked because this view model is returned whatever class is requested.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MedicationsViewModel(medicationRepository, sessions) as T
    }
}
