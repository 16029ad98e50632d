package com.caldatia.app.domain.account

/**
 * Account lifecycle safety rules.
 */
object AccountLifecyclePolicy {
    /**
     * Whether local erasure is allowed for an immediate Firebase-account-
     * deletion attempt; only a successful deletion allows it.
     */
    fun eraseLocalData(firebaseDeletionSucceeded: Boolean): Boolean = firebaseDeletionSucceeded

    /**
     * Whether local data for the signed-out account is erased when that
     * account performs an in-app logout. Logout keeps local data.
     */
    fun logoutErasesLocalData(): Boolean = false
}
