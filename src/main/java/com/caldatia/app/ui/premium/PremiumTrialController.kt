/*
 * Drives the premium-trial screen for the signed-in user and publishes each state through ui.
 * onUser records the uid, tells the repository about session changes and loads a fresh snapshot.
 * primaryAction either repeats that load or asks the repository to activate a trial. Both methods
 * share uid and busy.
 */
package com.caldatia.app.ui.premium

import com.caldatia.app.domain.entitlement.PremiumTrialPresentation
import com.caldatia.app.domain.entitlement.PremiumTrialUi
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.TrialActivationResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Stateful, auth-bound trial UI controller. */
class PremiumTrialController(
    private val repository: EntitlementRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _ui = MutableStateFlow(PremiumTrialPresentation.signedOut())
    val ui: StateFlow<PremiumTrialUi> = _ui
    /**
     * Last uid given to onUser, which may be blank; primaryAction does nothing while it is null.
     */
    private var uid: String? = null
    /**
     * True only while an activation request runs, so repeated taps start just one request.
     */
    private var busy = false

    suspend fun onUser(nextUid: String?) {
        val previous = uid
        uid = nextUid
        // Only a real change reaches the repository, including sign-in from null and sign-out to
        // null.
        if (previous != nextUid) repository.onSessionChanged(previous, nextUid)
        if (nextUid.isNullOrBlank()) {
            busy = false
            _ui.value = PremiumTrialPresentation.signedOut()
            return
        }
        _ui.value = PremiumTrialPresentation.checking()
        val snapshot = repository.refresh(nextUid)
        // Ignore a result that arrives after the user has changed.
        if (uid != nextUid) return
        _ui.value = PremiumTrialPresentation.of(snapshot, clock())
    }

    suspend fun primaryAction() {
        val expectedUid = uid ?: return
        val copy = _ui.value.screen
        if (busy) return
        // A retry screen reloads the same uid through onUser, so no session change is reported.
        if (copy.retriesStatus) {
            onUser(expectedUid)
            return
        }
        if (!copy.startsTrial || !copy.buttonEnabled) return

        busy = true
        _ui.value = PremiumTrialPresentation.starting(_ui.value)
        try {
            when (val result = repository.requestTrialActivation(expectedUid, clock())) {
                is TrialActivationResult.AcceptedByServer ->
                    _ui.value = PremiumTrialPresentation.of(result.snapshot, clock())
                is TrialActivationResult.Rejected ->
                    _ui.value = PremiumTrialPresentation.failure(result.message)
                is TrialActivationResult.Unavailable ->
                    _ui.value = PremiumTrialPresentation.failure(result.message)
            }
        } finally {
            // Cleared in finally so a thrown repository error cannot block every later tap.
            busy = false
        }
    }
}
