/*
 * Suspends until the session flow emits once, then returns the signed-in account's user id,
 * otherwise null.
 */
package com.caldatia.app.navigation

import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession

import kotlinx.coroutines.flow.first

internal suspend fun NisaMedApplication.addMedicationUserId(): String? =
    (authRepository.session.first() as? AppSession.SignedIn)?.account?.userId
