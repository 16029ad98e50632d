/*
 * Builds the dashboard screen state from the current session and the signed-in user's care data.
 * Each session value is reduced to a user id. A usable id switches to a combination of three
 * repository streams (care snapshot, refill, subject selector), and each combined emission is
 * condensed through the domain helpers into one DashboardUiState. No usable id gives the default
 * state. The result is shared as a StateFlow held in viewModelScope. Subject selection works the
 * other way: it reads the session once and writes the choice to the repository.
 */
package com.caldatia.app.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.dashboard.DashboardDoseLists
import com.caldatia.app.domain.dashboard.DosePresentation
import com.caldatia.app.domain.dashboard.WeeklyAdherence
import com.caldatia.app.domain.reminder.ReminderReliability
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.supply.RefillProjection
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Coordinates the signed-in session and offline care data for the dashboard. */
public class DashboardViewModel(
    private val medicationRepository: MedicationRepository,
    private val sessions: Flow<AppSession>,
) : ViewModel() {
    /**
     * flatMapLatest cancels the streams of the previous user as soon as the session yields a new
     * id, so an earlier user's streams stop feeding the state.
     */
    public val state: StateFlow<DashboardUiState> = sessions
        .map { session -> (session as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { userId ->
            if (userId.isNullOrBlank()) {
                // A signed-out session and a signed-in account with a null or blank user id both
                // fall back to the empty default state.
                flowOf(DashboardUiState())
            } else {
                // combine emits only after each of the three streams has produced a value. It then
                // rebuilds the whole state whenever any one of them emits, using the latest values
                // of the other two.
                combine(
                    medicationRepository.observeCare(userId),
                    medicationRepository.observeRefill(userId),
                    medicationRepository.observeSelector(userId),
                ) { snapshot, refill, selector ->
                    val activeOccurrences =
                        DashboardDoseLists.active(snapshot.occurrences, snapshot.medications)
                    val attentionOccurrences =
                        DashboardDoseLists.needsAttention(snapshot.occurrences, snapshot.medications)
                    // The clock, zone and locale are read once per emission. Time-relative labels
                    // and missed counts therefore refresh only when a repository stream emits, not
                    // as time passes.
                    val now = System.currentTimeMillis()
                    val zone = ZoneId.systemDefault()
                    val locale = Locale.getDefault()
                    val upcomingDose =
                        DosePresentation.upcoming(activeOccurrences, now, zone, locale)
                    val missedDoses = DosePresentation.missed(activeOccurrences, now, zone, locale)
                    val unresolved = DosePresentation.needsAttention(
                        attentionOccurrences,
                        now,
                        zone,
                        locale,
                    )
                    // Adherence uses only the active list, not the attention list.
                    val adherence = WeeklyAdherence.summarize(activeOccurrences, now, zone)
                    val medicationIds = snapshot.medications.map { it.id }.toSet()
                    // An occurrence counts as a reminder if its medication is in the snapshot, or
                    // if its state is PENDING or SNOOZED whatever its medication. For example, a
                    // SNOOZED occurrence whose medication is absent from the list is still passed
                    // on.
                    val runtimeReminders = snapshot.occurrences
                        .filter { occurrence ->
                            occurrence.medicationId in medicationIds ||
                                occurrence.lifecycleState == "PENDING" ||
                                occurrence.lifecycleState == "SNOOZED"
                        }
                        .map { occurrence ->
                            ReminderReliability.ScheduledReminder(
                                occurrence.lifecycleState,
                                occurrence.scheduledAtEpochMillis,
                                occurrence.snoozedUntilEpochMillis,
                            )
                        }
                    // attentionOccurrenceId is set only when exactly one item is unresolved;
                    // none or several give null.
                    DashboardUiState(
                        upcomingName = upcomingDose?.medicationName,
                        upcomingDosage = upcomingDose?.dosage,
                        upcomingWhen = upcomingDose?.whenLabel,
                        upcomingRelative = upcomingDose?.relativeLabel,
                        missedCount = missedDoses?.count ?: 0,
                        missedName = missedDoses?.medicationName,
                        missedWhen = missedDoses?.whenLabel,
                        attentionCount = unresolved?.count ?: 0,
                        attentionClock = unresolved?.scheduledClock,
                        attentionOccurrenceId =
                            unresolved?.items?.singleOrNull()?.occurrenceId,
                        adherence = adherence,
                        hasRelevantReminders = ReminderReliability.hasRelevantScheduledReminders(
                            runtimeReminders,
                            now,
                        ),
                        refillDescription = RefillProjection.card(refill).description,
                        subjectLabel = selector.label,
                        subjectChoices = selector.choices,
                    )
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = DashboardUiState(),
        )

    /** Selects the given subject for the signed-in user. */
    public fun selectSubject(subjectId: String) {
        // Runs in viewModelScope, so a write still pending when the view model is cleared is
        // cancelled.
        viewModelScope.launch {
            // Only the current session value is read. If the user is not signed in, the selection
            // is dropped without any error.
            val userId = (sessions.first() as? AppSession.SignedIn)?.account?.userId
                ?: return@launch
            medicationRepository.selectSubject(userId, subjectId)
        }
    }

    /** Supplies the dashboard view model's dependencies. */
    public class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and a DashboardViewModel is returned
         * whatever class was requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DashboardViewModel(medicationRepository, sessions) as T
    }
}
