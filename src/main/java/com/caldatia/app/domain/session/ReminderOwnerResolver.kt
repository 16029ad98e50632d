/*
 * Picks the user id that owns reminders and records how it was found. A stored session decides on
 * its own, and only Unset falls back to the Firebase id and then the stored accounts.
 */
package com.caldatia.app.domain.session

object ReminderOwnerResolver {
    fun resolve(
        stored: ReminderSession,
        firebaseUserId: String?,
        storedAccountIds: Collection<String>
    ): Decision = when (stored) {
        is ReminderSession.Active -> Decision(stored.userId, Source.STORED_ACTIVE)
        // An explicit sign-out yields no owner, even when a Firebase id or stored accounts exist.
        ReminderSession.SignedOut -> Decision(null, Source.EXPLICIT_SIGN_OUT)
        ReminderSession.Unset -> resolveUnset(firebaseUserId, storedAccountIds)
    }

    private fun resolveUnset(
        firebaseUserId: String?,
        storedAccountIds: Collection<String>
    ): Decision {
        // A null or blank Firebase id such as "  " falls through. A non-blank one is returned
        // untrimmed.
        if (!firebaseUserId.isNullOrBlank()) return Decision(firebaseUserId, Source.FIREBASE)
        // Only an unambiguous single stored account can be picked as the owner.
        val distinctAccounts = storedAccountIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // For example, [" a", "a", ""] reduces to ["a"], so "a" is picked, while ["a", "b"] is
        // ambiguous.
        if (distinctAccounts.size == 1) {
            return Decision(distinctAccounts.single(), Source.SINGLE_STORED_ACCOUNT)
        }
        // Zero or several distinct ids give no owner.
        return Decision(null, Source.NONE)
    }

    data class Decision(
        val userId: String?,
        val source: Source
    )

    enum class Source {
        STORED_ACTIVE,
        EXPLICIT_SIGN_OUT,
        FIREBASE,
        SINGLE_STORED_ACCOUNT,
        NONE
    }
}
