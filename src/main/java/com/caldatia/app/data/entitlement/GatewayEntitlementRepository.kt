/*
 * Keeps one published entitlement snapshot and fetches status or requests a trial through the
 * gateway for the active account. Each operation checks ownership and copies the epoch under the
 * session lock, calls the gateway outside it, then publishes only if the epoch and account still
 * match. onSessionChanged must run before a non-null uid can refresh or request a trial, since
 * activeUid starts null.
 */
package com.caldatia.app.data.entitlement

import com.caldatia.app.domain.entitlement.EntitlementResponse
import com.caldatia.app.domain.entitlement.EntitlementSnapshot
import com.caldatia.app.domain.entitlement.EntitlementState
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.TrialActivationResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory state owner whose publication is serialized with session changes.
 * Refresh and request operations take a ticket from the session epoch before the
 * suspend gateway call and may write only that session, closing stale trial/logout races.
 */
class GatewayEntitlementRepository(
    private val gateway: EntitlementGateway,
) : EntitlementRepository {
    /**
     * Starts with no owner and loading until a session change or a null-owner refresh publishes.
     */
    private val state = MutableStateFlow(EntitlementSnapshot.unknown(null, loading = true))
    private val sessionLock = Mutex()
    private val trialLock = Mutex()
    private var activeUid: String? = null
    /**
     * Bumped on every session change, so a ticket equal to it means no session change happened
     * since the ticket was taken.
     */
    private var epoch: Int = 0

    /**
     * Subscribers for another account get a loading placeholder instead of a snapshot owned by a
     * different uid.
     */
    override fun observe(ownerUid: String?): Flow<EntitlementSnapshot> = state
        .map { snapshot ->
            if (snapshot.ownerUid == ownerUid) snapshot else EntitlementSnapshot.unknown(ownerUid, loading = true)
        }
        .distinctUntilChanged()

    override suspend fun refresh(ownerUid: String?): EntitlementSnapshot {
        val ticket = sessionLock.withLock {
            // Returns from refresh directly; withLock still releases the lock.
            if (activeUid != ownerUid) return EntitlementSnapshot.unknown(activeUid, loading = true)
            epoch
        }
        val snapshot = try {
            // A null owner reaches the gateway as an empty string.
            EntitlementResponse.accept(ownerUid.orEmpty(), gateway.status(ownerUid.orEmpty()))
        } catch (exception: Exception) {
            EntitlementSnapshot.error(ownerUid, "Could not reach the trial service. Nothing was started.")
        }
        return publish(ownerUid, ticket, snapshot)
    }

    override suspend fun requestTrialActivation(
        ownerUid: String?,
        nowEpochMillis: Long,
    ): TrialActivationResult = if (!trialLock.tryLock()) TrialActivationResult.Unavailable("A trial request is already running.") else try {
        val ticket = sessionLock.withLock {
            // This early return still runs the finally block, so trialLock is released.
            if (activeUid != ownerUid) return TrialActivationResult.Unavailable("Entitlement does not belong to this account.")
            epoch
        }
        val snapshot = try {
            EntitlementResponse.accept(ownerUid.orEmpty(), gateway.requestTrial(ownerUid.orEmpty()))
        } catch (exception: Exception) {
            EntitlementSnapshot.error(ownerUid, "Could not reach the trial service. Nothing was started.")
        }
        val published = publish(ownerUid, ticket, snapshot)
        // A discarded stale result and a gateway error both end here as Unavailable.
        if (published.state != EntitlementState.TRIAL) {
            TrialActivationResult.Unavailable(published.errorMessage ?: "Nothing was started.")
        } else {
            TrialActivationResult.AcceptedByServer(published)
        }
    } finally {
        trialLock.unlock()
    }

    override suspend fun onSessionChanged(previousUid: String?, nextUid: String?) {
        sessionLock.withLock {
            epoch += 1
            activeUid = nextUid
            // A null or blank uid means no account, so the placeholder is not loading.
            state.value = EntitlementSnapshot.unknown(nextUid, loading = !nextUid.isNullOrBlank())
        }
    }

    private suspend fun publish(
        ownerUid: String?,
        ticket: Int,
        snapshot: EntitlementSnapshot,
    ): EntitlementSnapshot = sessionLock.withLock {
        // Example: the ticket is 3 and a session change moves the epoch to 4 during the gateway
        // call. Since 3 differs from 4, the result is dropped and the caller gets a loading
        // placeholder for the new account.
        if (ticket != epoch || activeUid != ownerUid) {
            EntitlementSnapshot.unknown(activeUid, loading = true)
        } else {
            state.value = snapshot
            snapshot
        }
    }
}
