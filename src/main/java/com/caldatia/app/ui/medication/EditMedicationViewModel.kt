/*
 * Loads one stored medication into an editable form draft for the signed-in profile, lets the
 * screen change that draft, and saves the edit along with its reminder changes. All state reaches
 * the screen through one StateFlow of AddMedicationUiState. The ready flag is false until the load
 * succeeds, and every edit or save entry point checks it first. AddMedicationSaveGate decides
 * whether a save may start, and each save path ends by calling finish or abandon on it.
 */
package com.caldatia.app.ui.medication

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.MedicationEditDraft
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.reminder.ReminderScheduler
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditMedicationViewModel(
    private val medicationId: String,
    private val repository: MedicationRepository,
    private val reminderScheduler: ReminderScheduler,
    private val currentProfileId: suspend () -> String?
) : ViewModel(), MedicationFormEditor {
    /**
     * The placeholder draft only fills the state until loading finishes; ready=false keeps edits
     * and saves locked until then.
     */
    private val _uiState = MutableStateFlow(AddMedicationUiState(draft = AddMedicationDrafts.initial(LocalDate.now()), ready = false))
    override val uiState: StateFlow<AddMedicationUiState> = _uiState.asStateFlow()
    private val saveGate = AddMedicationSaveGate()
    init {
        viewModelScope.launch {
            val profileId = currentProfileId()
            // A null or blank profile ends loading with ready still false, so the form stays
            // locked and shows the sign-in message.
            if (profileId.isNullOrBlank()) {
                _uiState.update { it.copy(ready = false, errorMessage = "Sign in again before saving a medication.") }
                return@launch
            }
            // Any exception from loadEditable is logged and then treated like a missing record.
            val loaded = runCatching { repository.loadEditable(profileId, medicationId) }
                .onFailure { Log.e(TAG, "Medication edit load failed", it) }.getOrNull()
            if (loaded == null) {
                _uiState.update { it.copy(ready = false, errorMessage = "This medication is no longer available.") }
                return@launch
            }
            // The system-zone date passed here gives the draft its idea of today.
            val today = LocalDate.now(ZoneId.systemDefault())
            _uiState.update {
                it.copy(
                    draft = MedicationEditDraft.from(
                        loaded.medication,
                        loaded.schedules,
                        loaded.selectedDates,
                        today,
                        loaded.supply
                    ),
                    errorMessage = null,
                    ready = true
                )
            }
        }
    }
    override fun updateDraft(transform: (AddMedicationDraft) -> AddMedicationDraft) {
        // Edits are dropped while a save runs or before loading succeeds. errorMessage follows the
        // new draft's fieldError, so a transform that clears fieldError also clears the shown
        // error.
        if (_uiState.value.isSaving || !_uiState.value.ready) return
        _uiState.update { current -> val updated = transform(current.draft); current.copy(draft = updated, errorMessage = updated.fieldError) }
    }
    override fun showFormError(message: String) {
        if (_uiState.value.isSaving || !_uiState.value.ready) return
        _uiState.update { it.copy(draft = it.draft.copy(fieldError = message), errorMessage = message) }
    }
    override fun save() {
        if (!_uiState.value.ready) return
        // Busy ignores a second tap during a running save; only Started runs the save.
        when (saveGate.begin()) {
            AddMedicationSaveGate.Begin.Busy -> Unit
            AddMedicationSaveGate.Begin.AlreadySaved -> _uiState.update { it.copy(errorMessage = "This medication was already saved.") }
            AddMedicationSaveGate.Begin.Started -> {
                // The zone, the date and the draft are read once, so validation and the repository
                // call use the same values.
                val zone = ZoneId.systemDefault(); val today = LocalDate.now(zone); val draft = _uiState.value.draft
                // A validation failure abandons the gate so a corrected draft can be saved later.
                // It returns before isSaving is set.
                AddMedicationDrafts.validate(draft, today)?.let {
                    saveGate.abandon()
                    _uiState.update { s -> s.copy(draft = draft.copy(fieldError = it), errorMessage = it) }
                    return
                }
                // isSaving is set before the coroutine starts, which locks updateDraft and
                // showFormError at once.
                _uiState.update { it.copy(isSaving = true, errorMessage = null) }
                viewModelScope.launch {
                    val profileId = currentProfileId()
                    if (profileId.isNullOrBlank()) {
                        Log.e(TAG, "Medication edit blocked because no account is signed in")
                        // Nothing was stored, so abandon rather than finish leaves the gate open
                        // for a retry.
                        saveGate.abandon()
                        _uiState.update { it.copy(isSaving = false, errorMessage = "Sign in again before saving a medication.") }
                        return@launch
                    }
                    runCatching { repository.editMedication(medicationId, profileId, draft, System.currentTimeMillis(), zone, today) }
                        .onSuccess { result ->
                            // The edit is stored; a later scheduling failure must not allow a second save.
                            saveGate.markPersisted()
                            runCatching {
                                // Cancellations run before new schedules. If a cancel throws, none
                                // of the arm entries are scheduled and the failure branch runs.
                                result.removedFuture.forEach(reminderScheduler::cancel)
                                result.arm.forEach(reminderScheduler::schedule)
                            }.onSuccess {
                                saveGate.finish()
                                _uiState.update { it.copy(isSaving = false, saveSucceeded = true, errorMessage = null) }
                            }.onFailure {
                                Log.e(TAG, "Medication was edited but reminder scheduling failed", it)
                                // saveSucceeded stays false, so the screen shows the scheduling error.
                                // Because the edit was marked persisted, a repeat save reports
                                // AlreadySaved.
                                saveGate.finish()
                                _uiState.update { s -> s.copy(isSaving = false, errorMessage = "Medication was saved, but the reminder could not be scheduled.") }
                            }
                        }.onFailure {
                            Log.e(TAG, "Medication edit persist failed", it)
                            // The store failed, so the gate is reopened and the user can retry the
                            // same draft.
                            saveGate.abandon()
                            _uiState.update { s -> s.copy(isSaving = false, errorMessage = messageFor(it)) }
                        }
                }
            }
        }
    }

    /**
     * The screen calls this after acting on saveSucceeded so the flag does not stay true in later
     * states.
     */
    override fun consumeSaveSuccess() {
        _uiState.update { it.copy(saveSucceeded = false) }
    }

    companion object {
        private const val TAG = "AlexMedEdit"

        /**
         * Matching uses the exact exception message text. Any other text, including a null
         * message, gives the generic retry message.
         */
        private fun messageFor(error: Throwable): String = when (error.message) {
            "No future occurrence" -> "Those reminder times have already passed. Choose a later time or another date."
            "This medication is no longer available." -> "This medication is no longer available."
            else -> "Could not save medication. Try again."
        }
    }
    /**
     * The factory ignores modelClass and always builds an EditMedicationViewModel from its stored
     * arguments, returned through an unchecked cast.
     */
    class Factory(private val medicationId: String, private val repository: MedicationRepository, private val reminderScheduler: ReminderScheduler, private val currentProfileId: suspend () -> String?) : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = EditMedicationViewModel(medicationId, repository, reminderScheduler, currentProfileId) as T }
}
