/*
 * Declares entitlement operations keyed by an owner uid that may be null. They are a snapshot
 * stream, an on-demand refresh, trial activation at a given time and a session-change hook.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.domain.entitlement.EntitlementSnapshot
import kotlinx.coroutines.flow.Flow

interface EntitlementRepository {
    fun observe(ownerUid: String?): Flow<EntitlementSnapshot>
    suspend fun refresh(ownerUid: String?): EntitlementSnapshot
    suspend fun requestTrialActivation(
        ownerUid: String?,
        nowEpochMillis: Long,
    ): TrialActivationResult
    suspend fun onSessionChanged(previousUid: String?, nextUid: String?)
}
