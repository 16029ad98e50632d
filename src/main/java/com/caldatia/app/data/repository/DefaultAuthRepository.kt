/*
 * Implements AuthRepository by pairing a FirebaseAuthGateway with a ProfileSessionStore. The
 * session flow merges the gateway's user-id stream with store snapshots and emits SignedOut for a
 * null id, or SignedIn with the local account for that id, binding one when it is missing. The
 * three sign-in methods first reuse any current gateway user and return its bound checkpoint
 * without calling the provider. Otherwise the provider call runs inside runAuth, which turns
 * failures into AuthOutcome values.
 */
package com.caldatia.app.data.repository

import android.app.Activity

import com.google.firebase.auth.FirebaseUser
import com.caldatia.app.data.auth.AuthCallException
import com.caldatia.app.data.auth.AuthCancelledException
import com.caldatia.app.data.auth.FirebaseAuthGateway
import com.caldatia.app.data.auth.authErrorCode
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.auth.AuthOutcome
import com.caldatia.app.domain.repository.AuthRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.ReminderSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transform

internal class DefaultAuthRepository(
    private val gateway: FirebaseAuthGateway,
    private val sessionStore: ProfileSessionStore,
) : AuthRepository {

    /** Firebase user changes mapped onto the local account bound to that user. */
    override val session: Flow<AppSession> =
        combine(gateway.observeUserIds(), sessionStore.snapshot) { uid, snapshot -> uid to snapshot }
            .transform { (uid, snapshot) ->
                if (uid == null) {
                    // A null uid ends the session whatever the snapshot holds.
                    emit(AppSession.SignedOut)
                } else {
                    // Bind here when no local account exists for this uid yet.
                    val account = snapshot.accounts[uid]
                        ?: sessionStore.bind(
                            userId = uid,
                            email = gateway.currentUser()?.email,
                            phone = gateway.currentUser()?.phoneNumber,
                        )
                    emit(AppSession.SignedIn(account))
                }
            }.distinctUntilChanged()

    override suspend fun signInWithGoogle(activity: Activity): AuthOutcome {
        // While a user is signed in, Google sign-in is skipped, so this call never switches
        // accounts.
        resumeIfSignedIn()?.let { return it }
        return runAuth {
            // Any exception from the provider is mapped by runAuth instead of escaping.
            val user = gateway.signInWithGoogle(activity)
            val account = sessionStore.bind(user.uid, user.email, user.phoneNumber)
            AuthOutcome.SignedIn(account.checkpoint)
        }
    }

    override suspend fun createEmailAccount(email: String, password: String): AuthOutcome {
        resumeIfSignedIn()?.let { return it }
        return runAuth { signedIn(gateway.createEmailAccount(email, password)) }
    }

    override suspend fun signInWithEmail(email: String, password: String): AuthOutcome {
        resumeIfSignedIn()?.let { return it }
        return runAuth { signedIn(gateway.signInWithEmail(email, password)) }
    }

    /**
     * Does not check for a current user, so a reset can be sent while signed in.
     */
    override suspend fun sendPasswordReset(email: String): AuthOutcome = runAuth {
        gateway.sendPasswordReset(email)
        AuthOutcome.PasswordResetSent
    }

    override suspend fun signOut() {
        // Clear the reminder subject and active reminder user before signing out.
        val reminder = sessionStore.reminderSession()
        if (reminder is ReminderSession.Active) {
            sessionStore.setSelectedSubject(reminder.userId, null)
        }
        // Cleared even when no reminder session is active.
        sessionStore.setActiveReminderUserId(null)
        // Runs last, so a failing store call above leaves the gateway user signed in.
        gateway.signOut()
    }

    private suspend fun resumeIfSignedIn(): AuthOutcome.SignedIn? {
        // Null lets the caller go on to the provider call.
        val user = gateway.currentUser() ?: return null
        return signedIn(user)
    }

    private suspend fun signedIn(user: FirebaseUser): AuthOutcome.SignedIn {
        val account = sessionStore.bind(user.uid, user.email, user.phoneNumber)
        return AuthOutcome.SignedIn(account.checkpoint)
    }

    /**
     * Converts provider failures to [AuthOutcome]. [AuthCancelledException]
     * reports [AuthOutcome.Cancelled], [AuthCallException] keeps its code and
     * any other exception is mapped through [authErrorCode]; coroutine
     * cancellation keeps propagating unchanged.
     */
    private suspend fun runAuth(block: suspend () -> AuthOutcome): AuthOutcome = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: AuthCancelledException) {
        AuthOutcome.Cancelled
    } catch (thrown: AuthCallException) {
        AuthOutcome.Failed(thrown.code)
    } catch (thrown: Exception) {
        AuthOutcome.Failed(thrown.authErrorCode())
    }
}
