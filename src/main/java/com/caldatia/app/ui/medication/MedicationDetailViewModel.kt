/*
 * Drives a medication detail screen. The view model follows the session, and for a signed-in
 * account with a non-blank user id it combines four repository streams for one medication into a
 * single UI state; otherwise it shows the medication as missing. updateQuantity and delete read
 * the profile id on demand through the supplied suspend function. Once a delete starts, incoming
 * stream states are dropped so the deleting and deleted flags stay in place. The nested factory
 * hands the same constructor arguments to a new instance.
 */
package com.caldatia.app.ui.medication

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import com.caldatia.app.domain.medication.MedicationDetailText
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.supply.SupplyLedger
import com.caldatia.app.domain.supply.SupplyQuantity
import com.caldatia.app.domain.supply.SupplyUnits
import com.caldatia.app.reminder.ReminderScheduler
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MedicationDetailViewModel(
    private val medicationId: String,
    private val repository: MedicationRepository,
    private val reminderScheduler: ReminderScheduler,
    sessions: Flow<AppSession>,
    private val currentProfileId: suspend () -> String?
) : ViewModel() {
    private val _uiState = MutableStateFlow(MedicationDetailUiState())
    val uiState: StateFlow<MedicationDetailUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // transformLatest cancels the previous combine whenever the mapped id changes, so a
            // sign-out or account switch replaces the state at once. The collector ignores every
            // emission while a delete is running or after it has succeeded.
            sessions
                .map { (it as? AppSession.SignedIn)?.account?.userId?.takeIf { value -> value.isNotBlank() } }
                .transformLatest { profileId ->
                    emitAll(
                        if (profileId == null) {
                            flowOf(MedicationDetailUiState(loading = false, missing = true))
                        } else {
                            // combine emits only after all four streams have emitted once, and
                            // then recomputes on each later emission from any of them.
                            combine(
                                repository.observeMedication(medicationId),
                                repository.observeActiveSchedules(medicationId),
                                repository.observeMedicationSupply(medicationId),
                                repository.observeMedicationLedger(medicationId)
                            ) { medication, schedules, supply, ledger ->
                                detailState(
                                    profileId = profileId,
                                    medication = medication,
                                    schedules = schedules,
                                    supply = supply,
                                    ledger = ledger
                                )
                            }
                        }
                    )
                }
                .collect { value -> if (!_uiState.value.deleting && !_uiState.value.deleted) _uiState.value = value }
        }
    }

    /**
     * The quantity text goes to the repository unparsed. The callback gets false for a blank or
     * null profile id or for any exception thrown by the update, and true otherwise.
     */
    fun updateQuantity(quantityText: String, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch {
            val profileId = currentProfileId()
            // Calls the callback first, then leaves the coroutine.
            if (profileId.isNullOrBlank()) return@launch onFinished(false)
            runCatching {
                repository.updateSupplyQuantity(medicationId, profileId, quantityText, System.currentTimeMillis())
            }.onSuccess { onFinished(true) }.onFailure { onFinished(false) }
        }
    }

    fun delete() {
        // Rejects repeated calls and deletes of a medication that is shown as missing.
        if (_uiState.value.deleting || _uiState.value.deleted || _uiState.value.missing) return
        // deleting is set synchronously before the launch, so a second call made before the
        // coroutine runs is rejected.
        _uiState.update { it.copy(deleting = true, deleteError = null) }
        viewModelScope.launch {
            val profileId = currentProfileId()
            if (profileId.isNullOrBlank()) {
                _uiState.update { it.copy(deleting = false, deleteError = "Could not delete medication. Try again.") }
                return@launch
            }
            runCatching {
                // The outcome's removedFuture entries are each passed to reminderScheduler.cancel.
                repository.retireMedication(medicationId, profileId, System.currentTimeMillis())
            }.onSuccess { outcome ->
                runCatching { outcome.removedFuture.forEach(reminderScheduler::cancel) }
                    .onFailure { Log.e(TAG, "Medication was retired but an alarm cancellation failed", it) }
                // Reached even when an alarm cancellation threw, because the retirement itself
                // already succeeded.
                _uiState.update { it.copy(deleting = false, deleteError = null, deleted = true) }
            }.onFailure { error ->
                Log.e(TAG, "Medication retirement failed", error)
                _uiState.update { it.copy(deleting = false, deleteError = "Could not delete medication. Try again.") }
            }
        }
    }

    /**
     * Reports missing if the medication is absent, belongs to another profile, is inactive, or has
     * no active schedules.
     */
    private fun detailState(
        profileId: String,
        medication: MedicationEntity?,
        schedules: List<ScheduleEntity>,
        supply: MedicationSupplyEntity?,
        ledger: List<SupplyLedgerEntryEntity>
    ) = if (medication == null || medication.profileId != profileId || !medication.isActive || schedules.isEmpty()) {
        MedicationDetailUiState(loading = false, missing = true)
    } else {
        // The locale is read once per state, so the time and date texts share it. The summary key
        // is minutes since midnight: 08:30 gives 510 and 21:00 gives 1260, so 08:30 is picked. On
        // a tie, minBy keeps the earlier list entry.
        val locale = Locale.getDefault()
        // The earliest schedule of the day drives the repeat and date summaries.
        val summary = schedules.minBy { it.localHour * 60 + it.localMinute }
        // Supply texts appear only when supply exists, tracking is on and it belongs to the same
        // profile.
        val tracked = supply != null && supply.trackingEnabled && supply.profileId == profileId
        // The balance is derived from the ledger even when supply is untracked, but it is shown
        // only when tracked.
        val balance = SupplyLedger.displayedBalance(ledger)
        val unit = supply?.let { SupplyUnits.parse(it.unit) }
        // Each supply text is a formatted amount plus a unit label chosen for that same amount.
        // supplyLow does not depend on the unit parsing.
        MedicationDetailUiState(
            loading = false,
            name = medication.name,
            dosage = medication.dosage?.takeIf(String::isNotBlank),
            times = MedicationDetailText.times(schedules, locale),
            repeat = MedicationDetailText.repeat(summary),
            start = MedicationDetailText.starts(summary, locale),
            end = MedicationDetailText.ends(summary, locale),
            estimatedSupply = if (tracked && unit != null) "${SupplyQuantity.format(balance)} ${SupplyUnits.label(unit, balance)}" else null,
            perDose = if (tracked && supply != null && unit != null) "${SupplyQuantity.format(supply.amountPerDoseScaled)} ${SupplyUnits.label(unit, supply.amountPerDoseScaled)}" else null,
            lowAlert = if (tracked && supply != null && unit != null) "${SupplyQuantity.format(supply.lowSupplyThresholdScaled)} ${SupplyUnits.label(unit, supply.lowSupplyThresholdScaled)}" else null,
            supplyLow = tracked && supply != null && SupplyLedger.isLow(balance, supply.lowSupplyThresholdScaled)
        )
    }

    private companion object {
        /**
         * Shared by both log calls in delete.
         */
        const val TAG = "NisaMedRetire"
    }

    class Factory(
        private val medicationId: String,
        private val repository: MedicationRepository,
        private val reminderScheduler: ReminderScheduler,
        private val sessions: Flow<AppSession>,
        private val currentProfileId: suspend () -> String?
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this view model is built whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MedicationDetailViewModel(medicationId, repository, reminderScheduler, sessions, currentProfileId) as T
    }
}
