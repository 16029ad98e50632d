/*
 * Answers every entitlement request with an unknown or error snapshot and contacts nothing. One
 * MutableStateFlow holds the latest snapshot: observe reads it, and refresh,
 * requestTrialActivation and onSessionChanged write it.
 */
package com.caldatia.app.data.entitlement

import com.caldatia.app.domain.entitlement.EntitlementSnapshot
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.TrialActivationResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class UnconnectedEntitlementRepository : EntitlementRepository {
    private val state = MutableStateFlow(
        EntitlementSnapshot.unknown(
            null,
            true
        )
    )

    /**
     * A snapshot stored for another owner is replaced by unknown(ownerUid, true), so callers never
     * see another uid's state. distinctUntilChanged drops equal consecutive snapshots using
     * equals.
     */
    override fun observe(ownerUid: String?): Flow<EntitlementSnapshot> = state
        .map { snapshot ->
            if (snapshot.ownerUid == ownerUid) {
                snapshot
            } else {
                EntitlementSnapshot.unknown(ownerUid, true)
            }
        }
        .distinctUntilChanged()

    override suspend fun refresh(ownerUid: String?): EntitlementSnapshot {
        // Always stores an error for this owner, so observers of that owner then get it instead of
        // the unknown fallback.
        val snapshot = EntitlementSnapshot.error(ownerUid, BACKEND_UNAVAILABLE)
        state.value = snapshot
        return snapshot
    }

    override suspend fun requestTrialActivation(
        ownerUid: String?,
        nowEpochMillis: Long
    ): TrialActivationResult {
        // Replaces state only when the owner differs, passing false where every other call passes
        // true. The result is Unavailable in every case.
        if (state.value.ownerUid != ownerUid) {
            state.value = EntitlementSnapshot.unknown(ownerUid, false)
        }
        return TrialActivationResult.Unavailable(BACKEND_UNAVAILABLE)
    }

    override suspend fun onSessionChanged(previousUid: String?, nextUid: String?) {
        // Discards any error stored by refresh. previousUid is not read.
        state.value = EntitlementSnapshot.unknown(
            nextUid,
            true
        )
    }

    companion object {
        const val BACKEND_UNAVAILABLE = "Entitlement backend is not connected."
    }
}
