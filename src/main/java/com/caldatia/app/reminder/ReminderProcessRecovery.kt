package com.caldatia.app.reminder

import com.caldatia.app.domain.session.ReminderSession

/**
 * Decisions for a process start: whether credential storage may be read yet, and whom the
 * reminders belong to when no account is signed in.
 */
object ReminderProcessRecovery {
    enum class Step { RestoreStoredOwner, Disarm }

    /** The database and the session store live in credential-encrypted storage. */
    fun mayUseCredentialStorage(unlocked: Boolean): Boolean = unlocked

    /** A stored active owner keeps its reminders; anything else disarms. */
    fun coldStart(signedIn: Boolean, storedOwner: ReminderSession): Step =
        if (signedIn && storedOwner is ReminderSession.Active) Step.RestoreStoredOwner else Step.Disarm
}
