package com.caldatia.app

import com.caldatia.app.domain.session.ReminderSession

/**
 * Exhaustive `when`, so a new session state must be given a label here.
 */
internal fun ReminderSession.sessionName(): String = when (this) {
    ReminderSession.Unset -> "unset"
    ReminderSession.SignedOut -> "signed-out"
    is ReminderSession.Active -> "active"
}
