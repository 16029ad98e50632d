package com.caldatia.app.ui.attention

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.dashboard.DosePresentation
import com.caldatia.app.domain.dashboard.DoseResponseAvailability
import com.caldatia.app.domain.history.CorrectionDecision
import com.caldatia.app.domain.history.DoseStatusCorrection
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DoseDetailViewModel(
    private val medicationRepository: MedicationRepository,
    private val sessions: Flow<AppSession>,
    private val occurrenceId: String,
) : ViewModel() {

    private var correcting = false

    val state: StateFlow<DoseDetailUiState> = sessions
        .map { session -> (session as? AppSession.SignedIn)?.account?.userId }
        .flatMapLatest { profileId ->
            if (profileId.isNullOrBlank()) {
                flowOf(DoseDetailUiState(missing = true))
            } else {
                medicationRepository.observeDoseContext(profileId).map { context ->
                    val occurrence = context?.occurrences?.firstOrNull {
                        it.id == occurrenceId && it.profileId == profileId
                    }
                    val medication = occurrence?.let { row ->
                        context?.medications?.firstOrNull { it.id == row.medicationId }
                    }
                    val subject = medication?.subjectId?.let { subjectId ->
                        context?.subjects?.firstOrNull {
                            it.id == subjectId && it.ownerUid == profileId
                        }
                    }
                    if (occurrence == null) {
                        DoseDetailUiState(missing = true)
                    } else {
                        val now = System.currentTimeMillis()
                        val zone = ZoneId.systemDefault()
                        val locale = Locale.getDefault()
                        val availability = DoseResponseAvailability.evaluate(
                            occurrenceId = occurrence.id,
                            lifecycleState = occurrence.lifecycleState,
                            scheduledAtEpochMillis = occurrence.scheduledAtEpochMillis,
                            snoozeCount = occurrence.snoozeCount,
                            nowEpochMillis = now,
                        )
                        DoseDetailUiState(
                            occurrenceId = occurrence.id,
                            name = medication?.name ?: occurrence.medicationDisplayName,
                            dosage = (medication?.dosage ?: occurrence.medicationDosageText)
                                ?.takeIf(String::isNotBlank),
                            scheduledLabel = DosePresentation.dayAndTime(
                                epochMillis = occurrence.scheduledAtEpochMillis,
                                nowEpochMillis = now,
                                zone = zone,
                                locale = locale,
                            ),
                            statusLabel = when (occurrence.lifecycleState) {
                                "TAKEN" -> "Taken"
                                "SKIPPED" -> "Skipped"
                                "UNACKNOWLEDGED" -> "Missed"
                                "SNOOZED" -> "Snoozed"
                                else -> "Awaiting response"
                            },
                            canRespond = availability.canRespond,
                            canSnooze = availability.canSnooze,
                            correctionTargets = DoseStatusCorrection.options(
                                occurrence.lifecycleState,
                            ),
                            subjectId = subject?.id,
                            subjectName = subject?.displayName?.takeIf(String::isNotBlank),
                        )
                    }
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = DoseDetailUiState(),
        )

    fun correct(
        targetState: String,
        onFinished: (Boolean) -> Unit,
    ) {
        if (correcting) {
            onFinished(false)
            return
        }
        correcting = true
        viewModelScope.launch {
            val session = sessions.first()
            val profileId = (session as? AppSession.SignedIn)?.account?.userId
            val subjectId = state.value.subjectId
            if (profileId.isNullOrBlank() || subjectId.isNullOrBlank()) {
                correcting = false
                onFinished(false)
                return@launch
            }
            val decision = runCatching {
                medicationRepository.correctDoseStatus(
                    occurrenceId = occurrenceId,
                    profileId = profileId,
                    subjectId = subjectId,
                    targetState = targetState,
                    nowEpochMillis = System.currentTimeMillis(),
                )
            }.getOrDefault(CorrectionDecision.NotFound)
            correcting = false
            onFinished(decision is CorrectionDecision.Apply)
        }
    }

    class Factory(
        private val medicationRepository: MedicationRepository,
        private val sessions: Flow<AppSession>,
        private val occurrenceId: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DoseDetailViewModel(
                medicationRepository = medicationRepository,
                sessions = sessions,
                occurrenceId = occurrenceId,
            ) as T
    }
}
