/*
 * Outcomes returned by both DeletionAuthPort reauthentication methods.
 */
package com.caldatia.app.domain.account

sealed interface ReauthResult {
    data object Accepted : ReauthResult
    data object WrongAccount : ReauthResult
    data object Cancelled : ReauthResult
    data object Failed : ReauthResult
}
