/*
 * Stores who owns reminders: a specific user, an explicit sign-out, or nothing recorded.
 */
package com.caldatia.app.domain.session

sealed interface ReminderSession {
    data class Active(val userId: String) : ReminderSession
    data object SignedOut : ReminderSession
    data object Unset : ReminderSession
}
