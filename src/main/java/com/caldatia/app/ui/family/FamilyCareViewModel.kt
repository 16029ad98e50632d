/*
 * Turns the current session and the repository's family and selector streams into one screen
 * state, and runs add, select and archive actions for the signed-in account. Each action first
 * resolves the account through currentProfile, which reads the latest session and flags the screen
 * to close when there is no non-blank user id. Actions report back through the messages and leave
 * flows, which the state stream combines with repository data, so writes there reach the UI
 * directly.
 */
package com.caldatia.app.ui.family

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.reminder.ReminderScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Manages the family members of the signed-in account: adding, selecting and
 * archiving them.
 */
class FamilyCareViewModel(
    private val repository: MedicationRepository,
    private val sessions: Flow<AppSession>,
    private val reminderScheduler: ReminderScheduler
) : ViewModel() {

    /**
     * Holds one pending message for the UI until consumeMessage resets it to null.
     */
    internal val messages = MutableStateFlow<String?>(null)
    internal val leave = MutableStateFlow(false)
    /**
     * Set before the archive coroutine starts and cleared in its finally block, so taps that
     * arrive while an archive is running are dropped.
     */
    private var archiveInFlight = false

    /**
     * flatMapLatest drops the previous account's streams whenever the session changes, and
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves.
     */
    val state: StateFlow<FamilyCareUiState> = sessions
        .flatMapLatest { session ->
            val account = (session as? AppSession.SignedIn)?.account?.userId?.takeIf { it.isNotBlank() }
            // A signed-out session or a blank user id yields a fixed state that tells the screen
            // to close.
            if (account == null) {
                flowOf(FamilyCareUiState(leave = true))
            } else {
                combine(
                    repository.observeFamily(account),
                    repository.observeSelector(account),
                    messages,
                    leave
                ) { family, selector, message, leaving ->
                    FamilyCareUiState(
                        active = family.filter { it.active },
                        past = family.filter { !it.active },
                        selectedId = selector.selectedId,
                        message = message,
                        leave = leaving
                    )
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FamilyCareUiState())

    fun consumeMessage() { messages.value = null }

    fun addMember(name: String, relationship: String) {
        viewModelScope.launch {
            val account = currentProfile() ?: return@launch
            // A failure shows its exception message, and success shows the confirmation text.
            messages.value = runCatching {
                repository.addFamilyMember(
                    ownerUid = account,
                    name = name,
                    relationship = relationship,
                    nowEpochMillis = System.currentTimeMillis()
                )
            }.exceptionOrNull()?.message ?: "Family member added"
        }
    }

    fun selectMember(subjectId: String) {
        viewModelScope.launch {
            val account = currentProfile() ?: return@launch
            repository.selectSubject(account, subjectId)
            // The screen is asked to close only after the selection has been stored.
            leave.value = true
        }
    }

    fun archiveMember(subjectId: String) {
        if (archiveInFlight) return
        archiveInFlight = true
        viewModelScope.launch {
            try {
                val account = currentProfile() ?: return@launch
                val outcome = runCatching {
                    repository.archiveFamilyMember(
                        ownerUid = account,
                        subjectId = subjectId,
                        nowEpochMillis = System.currentTimeMillis()
                    )
                }
                // On failure no reminders are cancelled and the error message is shown instead.
                outcome.exceptionOrNull()?.let { messages.value = it.message; return@launch }

                // Each element returned by the archive call is passed to the scheduler, and errors
                // while cancelling are swallowed so the removal is still reported.
                runCatching { outcome.getOrThrow().forEach(reminderScheduler::cancel) }
                messages.value = "Family member removed"
            } finally {
                archiveInFlight = false
            }
        }
    }

    private suspend fun currentProfile(): String? {
        // first takes a single snapshot of the session rather than collecting the flow.
        val session = sessions.first()
        val account = (session as? AppSession.SignedIn)?.account?.userId?.takeIf { it.isNotBlank() }
        if (account == null) {
            // No signed-in account: ask the screen to close.
            leave.value = true
        }
        return account
    }

    class Factory(
        private val repository: MedicationRepository,
        private val sessions: Flow<AppSession>,
        private val reminderScheduler: ReminderScheduler
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FamilyCareViewModel(repository, sessions, reminderScheduler) as T
    }
}
