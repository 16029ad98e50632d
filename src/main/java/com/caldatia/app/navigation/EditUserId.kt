/*
 * Takes one session emission and yields the signed-in user's id; any other session state gives
 * null.
 */
package com.caldatia.app.navigation

import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession

import kotlinx.coroutines.flow.first

internal suspend fun NisaMedApplication.editUserId(): String? =
    (authRepository.session.first() as? AppSession.SignedIn)?.account?.userId
