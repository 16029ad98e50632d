/*
 * Backs the add-medication form: the draft lives in a StateFlow that the screen edits, and save()
 * turns it into a persisted medication with scheduled reminders. An init collector on the session
 * stream binds the form to the first signed-in profile and resolves its subject, which save()
 * later reads from the captured fields. A save gate returns Busy, AlreadySaved or Started; abandon
 * is called on each failure before the write, and finish is called after it. isSaving freezes
 * edits while a save runs, and saveSucceeded is left true for the screen to consume.
 */
package com.caldatia.app.ui.medication

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.family.SubjectLabels
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.AddMedicationMessages
import com.caldatia.app.domain.medication.MedicationSaveArming
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.reminder.ReminderScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Sequence is deliberate:
 *  1. build the NewMedication plan
 *  2. persist the medication and its dose occurrences
 *  3. only THEN schedule reminders
 * so a reminder can never exist for a dose that was not written.
 */
class AddMedicationViewModel(
    private val repository: MedicationRepository,
    private val reminderScheduler: ReminderScheduler,
    private val currentProfileId: suspend () -> String?,
    private val sessions: Flow<AppSession>,
    today: LocalDate = LocalDate.now(ZoneId.systemDefault()),
) : ViewModel(), MedicationFormEditor {

    /**
     * begin's result picks the branch in save(); every exit before the repository write calls
     * abandon, while exits after it call markPersisted and then finish.
     */
    private val gate = AddMedicationSaveGate()
    /**
     * Written once by the session collector and never cleared; save() compares it with
     * currentProfileId() to block saving under a different account.
     */
    private var capturedProfileId: String? = null
    private var capturedSubjectId: String? = null

    private val _uiState = MutableStateFlow(
        AddMedicationUiState(draft = AddMedicationDrafts.initial(today)),
    )
    override val uiState: StateFlow<AddMedicationUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            sessions.collect { session ->
                val profileId = (session as? AppSession.SignedIn)?.account?.userId
                    ?.takeIf { it.isNotBlank() }
                val captured = capturedProfileId
                // Only the first non-blank signed-in profile is captured; a later sign-out (null)
                // or a different account sets requestLeave, which is never reset here.
                if (captured == null && profileId != null) {
                    // The first signed-in profile owns this form; resolve who the medication is for.
                    capturedProfileId = profileId
                    // The subject is resolved only when the profile is first captured, so a later
                    // change of selected person is not seen by this form.
                    val subject = repository.selectedSubject(profileId)
                    if (subject == null) {
                        _uiState.update { it.copy(errorMessage = "The selected person is not available.") }
                    } else {
                        capturedSubjectId = subject.id
                        _uiState.update {
                            it.copy(errorMessage = null, addingFor = SubjectLabels.addingFor(subject))
                        }
                    }
                } else if (captured != null && profileId != captured) {
                    _uiState.update { it.copy(requestLeave = true) }
                }
            }
        }
    }

    override fun updateDraft(transform: (AddMedicationDraft) -> AddMedicationDraft) {
        // The draft is frozen while saving because save() has already snapshotted it, and later
        // edits would not be persisted.
        if (_uiState.value.isSaving) return
        _uiState.update { state ->
            val next = transform(state.draft)
            // The banner mirrors the draft's fieldError, so a transform that clears fieldError
            // also clears the shown message.
            state.copy(draft = next, errorMessage = next.fieldError)
        }
    }

    override fun showFormError(message: String) {
        // The message is written to both the banner and the draft so that the next updateDraft
        // keeps it until a transform clears fieldError.
        if (_uiState.value.isSaving) return
        _uiState.update {
            it.copy(errorMessage = message, draft = it.draft.copy(fieldError = message))
        }
    }

    override fun save() {
        when (gate.begin()) {
            AddMedicationSaveGate.Begin.Busy -> return
            AddMedicationSaveGate.Begin.AlreadySaved -> {
                _uiState.update { it.copy(errorMessage = "This medication was already saved.") }
                return
            }
            AddMedicationSaveGate.Begin.Started -> Unit
        }
        // Validation uses the date at save time rather than the constructor's today, so a form
        // left open past midnight is checked against the new day.
        val zone = ZoneId.systemDefault()
        val minDate = LocalDate.now(zone)
        val draft = _uiState.value.draft
        val validationError = AddMedicationDrafts.validate(draft, today = minDate)
        if (validationError != null) {
            // Releasing the gate lets the user correct the field and call save() again.
            gate.abandon()
            _uiState.update {
                it.copy(errorMessage = validationError, draft = draft.copy(fieldError = validationError))
            }
            return
        }
        // isSaving is set before the coroutine starts, so edits are rejected even while
        // currentProfileId() is still suspended.
        _uiState.update { it.copy(isSaving = true, errorMessage = null) }

        viewModelScope.launch {
            val ownerId = currentProfileId()
            val subjectId = capturedSubjectId
            // For example, with "a" captured and the session now on "b", ownerId is "b" and the
            // save is refused rather than writing under the wrong owner.
            if (ownerId.isNullOrBlank() || ownerId != capturedProfileId) {
                Log.e(TAG, "Medication save blocked because no account is signed in")
                gate.abandon()
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = "Sign in again before saving a medication.",
                    )
                }
                return@launch
            }
            if (subjectId.isNullOrBlank()) {
                gate.abandon()
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = "The selected person is not available.",
                    )
                }
                return@launch
            }
            val now = System.currentTimeMillis()
            // Times are sorted before ids are made, and one id is generated per time, so three
            // times yield three doseIds that line up by index with the sorted times.
            val plannedDraft = draft.copy(times = draft.times.sorted())
            val medicationId = UUID.randomUUID().toString()
            val doseIds = plannedDraft.times.map { UUID.randomUUID().toString() }
            val plan = AddMedicationDrafts.toPlan(
                draft = plannedDraft,
                profileId = ownerId,
                nowEpochMillis = now,
                zone = zone,
                medicationId = medicationId,
                scheduleIds = doseIds,
                today = minDate,
                subjectId = subjectId,
            )

            val result = try {
                // The plan carries the sorted times, while the unsorted draft is passed as it
                // stands.
                repository.saveNewMedication(plan, now, draft)
            } catch (t: Throwable) {
                Log.e(TAG, "Medication persist failed", t)
                gate.abandon()
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = AddMedicationMessages.forSaveFailure(t),
                    )
                }
                return@launch
            }
            // Recorded straight after the write and before any scheduler call, so the following
            // branches call finish rather than abandon.
            gate.markPersisted()

            // Database writes are complete. A scheduler failure below must never
            // invite a second logical medication record.
            val armed = MedicationSaveArming.soonestPerSchedule(result)
            try {
                // forEach runs inside the try, so a throw from one schedule call skips the
                // remaining entries.
                armed.forEach { reminderScheduler.schedule(it) }
            } catch (t: Throwable) {
                Log.e(TAG, "Medication was saved but reminder scheduling failed", t)
                // finish, not abandon, because the rows exist; saveSucceeded stays false, so the
                // screen stays open and shows the message.
                gate.finish()
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = "Medication was saved, but the reminder could not be scheduled.",
                    )
                }
                return@launch
            }
            gate.finish()
            // errorMessage is cleared so that a message left over from an earlier attempt does not
            // show alongside success.
            _uiState.update { it.copy(isSaving = false, saveSucceeded = true, errorMessage = null) }
        }
    }

    override fun consumeSaveSuccess() {
        // saveSucceeded is a one-shot signal, cleared once the screen has acted on it.
        _uiState.update { it.copy(saveSucceeded = false) }
    }

    companion object {
        private const val TAG = "MedSave"
    }

    /**
     * The view model is built without a today argument, so its initial draft uses the system date
     * at creation.
     */
    class Factory(
        private val repository: MedicationRepository,
        private val reminderScheduler: ReminderScheduler,
        private val currentProfileId: suspend () -> String?,
        private val sessions: Flow<AppSession>,
    ) : ViewModelProvider.Factory {
        /**
         * Any modelClass gets an AddMedicationViewModel; the cast is not checked against the
         * requested class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AddMedicationViewModel(repository, reminderScheduler, currentProfileId, sessions) as T
    }
}
