/*
 * Returns the signed-in account's user id from the first session emission, or null when not signed
 * in.
 */
package com.caldatia.app.navigation

import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession

import kotlinx.coroutines.flow.first

internal suspend fun NisaMedApplication.detailUserId(): String? =
    (authRepository.session.first() as? AppSession.SignedIn)?.account?.userId
