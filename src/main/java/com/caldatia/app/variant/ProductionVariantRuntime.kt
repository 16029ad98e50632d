/*
 * Builds the production account graph, where one Firebase auth gateway is created once and shared
 * by the auth, profile, entitlement and account-removal objects. The same session store also goes
 * to auth, profile and removal. The entitlement backend fetches the current ID token lazily
 * through a suspending lambda, and createVariantRuntime returns this graph.
 */
package com.caldatia.app.variant

import android.content.Context
import com.caldatia.app.data.account.AccountErasure
import com.caldatia.app.data.account.AccountRemoval
import com.caldatia.app.data.auth.FirebaseAuthGateway
import com.caldatia.app.data.entitlement.EntitlementBackend
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.repository.DefaultAuthRepository
import com.caldatia.app.data.repository.DefaultProfileRepository
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.repository.AuthRepository
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.ProfileRepository
import com.caldatia.app.reminder.ReminderScheduler
import kotlinx.coroutines.tasks.await

/**
 * The live account graph, backed by Firebase.
 */
class ProductionVariantRuntime(
    context: Context,
    sessionStore: ProfileSessionStore,
    database: NisaMedDatabase,
    scheduler: ReminderScheduler,
) : VariantRuntime {

    /**
     * This single gateway instance means every repository below reads the same sign-in state.
     */
    private val gateway = FirebaseAuthGateway(context)

    override val authRepository: AuthRepository = DefaultAuthRepository(gateway, sessionStore)

    override val profileRepository: ProfileRepository =
        DefaultProfileRepository(context, gateway, sessionStore)

    // The entitlement backend asks for the current user's ID token on demand;
    // no signed-in user or no token yields null.
    override val entitlementRepository: EntitlementRepository =
        EntitlementBackend.repository {
            // With forceRefresh false, Firebase returns its cached token and only fetches a new
            // one once that token has expired.
            gateway.currentUser()?.getIdToken(false)?.await()?.token
        }

    override val accountRemoval: AccountRemoval =
        AccountErasure(context, database, sessionStore, gateway, scheduler)

    override fun firebaseConfigured(): Boolean = gateway.isConfigured()

    override fun currentUid(): String? = gateway.currentUser()?.uid

    /**
     * This does nothing, because this graph has no QA test account to sign in.
     */
    override suspend fun enterTestSession() = Unit
}

fun createVariantRuntime(
    context: Context,
    sessionStore: ProfileSessionStore,
    database: NisaMedDatabase,
    scheduler: ReminderScheduler,
): VariantRuntime = ProductionVariantRuntime(context, sessionStore, database, scheduler)
