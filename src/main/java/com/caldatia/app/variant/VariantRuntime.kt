package com.caldatia.app.variant

import com.caldatia.app.data.account.AccountRemoval
import com.caldatia.app.domain.repository.AuthRepository
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.ProfileRepository

/**
 * The build-variant specific account graph, created through
 * `createVariantRuntime`.
 */
interface VariantRuntime {
    /**
     * The production graph creates these four once, at construction, and they share one auth
     * gateway, so callers should reuse them rather than rebuild.
     */
    val authRepository: AuthRepository
    val profileRepository: ProfileRepository
    val entitlementRepository: EntitlementRepository
    val accountRemoval: AccountRemoval

    /** Whether a real account backend is wired on this build. */
    fun firebaseConfigured(): Boolean

    /** The signed-in user's id, or null when nobody is signed in. */
    fun currentUid(): String?

    /** Signs in the driving test account if this graph has QA sign-in. */
    suspend fun enterTestSession()
}
