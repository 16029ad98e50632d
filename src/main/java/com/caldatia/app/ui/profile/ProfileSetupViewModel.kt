/*
 * Holds the editable state of a profile setup form and saves it through ProfileRepository. On
 * creation it loads the stored account and fills in the form, unless the user has already typed a
 * name or picked a photo. The field handlers write straight into one state flow, which the UI
 * reads through uiState. Confirming a crop saves the image bytes and records the returned path.
 * submit checks the trimmed name, saves a ProfileDraft, and on success emits one event on
 * finished.
 */
package com.caldatia.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.ProfileRepository
import com.caldatia.app.domain.session.ProfileDraft
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileSetupViewModel(
    private val profileRepository: ProfileRepository,
) : ViewModel() {
    /**
     * The factory always builds a ProfileSetupViewModel with the given repository, whatever
     * modelClass is requested, so the cast holds only when this view model is the one asked for.
     */
    class Factory(private val profileRepository: ProfileRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProfileSetupViewModel(profileRepository) as T
    }

    private val state = MutableStateFlow(ProfileSetupUiState())
    /**
     * One extra buffer slot lets emit return without waiting for a slow collector.
     */
    private val finishedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val uiState: StateFlow<ProfileSetupUiState> = state.asStateFlow()
    val finished: SharedFlow<Unit> = finishedEvents.asSharedFlow()

    init {
        viewModelScope.launch {
            val account = profileRepository.currentAccount() ?: return@launch
            // Prefill from the stored account only if the user hasn't entered anything yet.
            state.update { current ->
                if (current.preferredName.isNotBlank() || current.photoPath != null) {
                    current
                } else {
                    current.copy(
                        preferredName = account.preferredName,
                        subject = account.subject,
                        gender = account.gender,
                        simpleMode = account.simpleMode,
                        photoPath = account.photoPath,
                    )
                }
            }
        }
    }

    fun onPreferredNameChange(value: String) {
        // Names are cut to 40 characters, and editing clears both error messages so an old one
        // disappears as the user types.
        state.update { it.copy(preferredName = value.take(40), nameError = null, formError = null) }
    }

    fun onSubjectChange(value: String) {
        state.update { it.copy(subject = value) }
    }

    fun onGenderChange(value: String) {
        state.update { it.copy(gender = value) }
    }

    fun onSimpleModeChange(enabled: Boolean) {
        state.update { it.copy(simpleMode = enabled) }
    }

    fun onPhotoUnreadable() {
        state.update { it.copy(formError = "Couldn't use that photo. Try another.") }
    }

    fun onCropConfirmed(jpeg: ByteArray) {
        viewModelScope.launch {
            runCatching {
                profileRepository.saveCroppedPhoto(jpeg)
            }.onSuccess { path ->
                state.update {
                    it.copy(
                        photoPath = path,
                        formError = null,
                        photoRevision = it.photoRevision + 1,
                    )
                }
            }.onFailure {
                state.update { it.copy(formError = "Couldn't use that photo. Try another.") }
            }
        }
    }

    fun submit() {
        // Repeat calls do nothing while a save is running.
        if (state.value.isSaving) return
        // The draft uses this snapshot, so fields edited after this point are not saved. For
        // example, a name of "  Ana " is trimmed and saved as "Ana".
        val current = state.value
        val name = current.preferredName.trim()
        if (name.isEmpty()) {
            state.update { it.copy(nameError = "Enter a preferred name.") }
            return
        }
        viewModelScope.launch {
            state.update { it.copy(isSaving = true, nameError = null, formError = null) }
            runCatching {
                profileRepository.saveProfile(
                    ProfileDraft(
                        preferredName = name,
                        subject = current.subject,
                        gender = current.gender,
                        simpleMode = current.simpleMode,
                        photoPath = current.photoPath,
                    ),
                )
            }.onSuccess {
                // Writing back the trimmed name keeps the form matching what was saved.
                state.update { it.copy(isSaving = false, preferredName = name) }
                finishedEvents.emit(Unit)
            }.onFailure {
                state.update { it.copy(isSaving = false, formError = "Couldn't save your profile. Try again.") }
            }
        }
    }
}
