/*
 * Declares authentication operations: a session stream plus suspend calls for email sign-in,
 * account creation, Google sign-in from an Activity, and password reset, each returning
 * AuthOutcome. It also declares sign-out.
 */
package com.caldatia.app.domain.repository

import android.app.Activity
import com.caldatia.app.domain.auth.AuthOutcome
import com.caldatia.app.domain.session.AppSession
import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    val session: Flow<AppSession>
    suspend fun signInWithEmail(email: String, password: String): AuthOutcome
    suspend fun createEmailAccount(email: String, password: String): AuthOutcome
    suspend fun signInWithGoogle(activity: Activity): AuthOutcome
    suspend fun sendPasswordReset(email: String): AuthOutcome
    suspend fun signOut()
}
