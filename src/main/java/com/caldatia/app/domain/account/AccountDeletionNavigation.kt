package com.caldatia.app.domain.account

/**
 * Set while account deletion is in progress to hold back the redirect to the
 * welcome screen.
 */
object AccountDeletionNavigation {
    /**
     * Volatile makes a write on one thread visible to readers on other threads.
     */
    @Volatile
    var holdWelcomeRedirect: Boolean = false
}
