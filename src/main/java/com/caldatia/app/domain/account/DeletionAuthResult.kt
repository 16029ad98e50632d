/*
 * Outcomes of an account deletion attempt.
 */
package com.caldatia.app.domain.account

sealed interface DeletionAuthResult {
    data object Deleted : DeletionAuthResult
    /**
     * Deletion requires a fresh sign-in with this provider. phoneNumber stays null unless a value
     * is supplied.
     */
    data class NeedsRecentLogin(
        val provider: ReauthProvider,
        val phoneNumber: String? = null,
    ) : DeletionAuthResult
    data object WrongAccount : DeletionAuthResult
    data object CleanupIncomplete : DeletionAuthResult
    data object Failed : DeletionAuthResult
    data object Cancelled : DeletionAuthResult
}
