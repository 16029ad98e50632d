/*
 * Moves medication and dose rows stored under the legacy profile id to an owner chosen by
 * LegacyMedicationClaim from the account ids in the current session snapshot. The mutex serializes
 * calls, so two coroutines cannot both find no decision and reassign the same rows. The decision
 * stored in ProfileSessionStore then short-circuits every later call.
 */
package com.caldatia.app.data.medication

import android.util.Log
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.medication.LegacyMedicationClaim
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MedicationOwnership(
    private val database: NisaMedDatabase,
    private val sessionStore: ProfileSessionStore,
) {
    /**
     * Held across the whole read-reassign-record sequence, so the decision checked below cannot
     * change before this call writes its own.
     */
    private val mutex = Mutex()

    private companion object {
        const val TAG = "NisaMedBoot"
    }

    /**
     * Moves the legacy local rows to an owner once a claim decision can be made: the only stored
     * account claims them, otherwise they are moved to an unclaimed owner. A recorded decision makes
     * later calls a no-op; a deferred claim records nothing.
     */
    suspend fun claimLegacyOnce(): Unit = mutex.withLock {
        // Either a recorded account id or the unclaimed marker ends the call here.
        if (sessionStore.legacyClaimDecision() != null) return@withLock
        // first() reads only the snapshot current at this moment, so accounts added afterwards are
        // not seen by this call.
        val accountIds = sessionStore.snapshot.first().accounts.keys
        when (val decision = LegacyMedicationClaim.decide(accountIds)) {
            LegacyMedicationClaim.Decision.Defer ->
                Log.i(TAG, "Legacy claim deferred; no account exists yet")
            is LegacyMedicationClaim.Decision.Assign -> {
                // Medications and doses are reassigned by two separate DAO calls.
                val medicationRows = database.medicationDao()
                    .reassignProfile(LegacyMedicationClaim.LEGACY_PROFILE_ID, decision.userId)
                val doseRows = database.reminderDao()
                    .reassignProfile(LegacyMedicationClaim.LEGACY_PROFILE_ID, decision.userId)
                // The decision is stored only after both reassignments return, so if either call
                // throws, nothing is recorded and the next call tries the claim again.
                sessionStore.setLegacyClaimDecision(decision.userId)
                Log.i(TAG, "Legacy rows assigned to the only stored account medications=$medicationRows doses=$doseRows")
            }
            LegacyMedicationClaim.Decision.Hide -> {
                val medicationRows = database.medicationDao()
                    .reassignProfile(LegacyMedicationClaim.LEGACY_PROFILE_ID, LegacyMedicationClaim.UNCLAIMED_PROFILE_ID)
                val doseRows = database.reminderDao()
                    .reassignProfile(LegacyMedicationClaim.LEGACY_PROFILE_ID, LegacyMedicationClaim.UNCLAIMED_PROFILE_ID)
                sessionStore.setLegacyClaimDecision(LegacyMedicationClaim.DECISION_UNCLAIMED)
                Log.i(TAG, "Legacy rows hidden because more than one account exists medications=$medicationRows doses=$doseRows")
            }
        }
    }
}
