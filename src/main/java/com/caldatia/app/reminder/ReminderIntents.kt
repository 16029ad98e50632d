/*
 * Holds the shared action and extra keys that reminder broadcast senders and receivers must match
 * exactly. Both the dismiss and expiry receivers read EXTRA_OCCURRENCE_ID.
 */
package com.caldatia.app.reminder

object ReminderIntents {
    const val ACTION_FIRE = "com.caldatia.app.reminder.FIRE"
    const val ACTION_TAKEN = "com.caldatia.app.reminder.TAKEN"
    const val ACTION_SNOOZE = "com.caldatia.app.reminder.SNOOZE"
    const val ACTION_SKIPPED = "com.caldatia.app.reminder.SKIPPED"
    const val ACTION_DISMISS = "com.caldatia.app.reminder.DISMISS"
    const val ACTION_EXPIRE = "com.caldatia.app.reminder.EXPIRE"
    const val EXTRA_OCCURRENCE_ID = "occurrence_id"
    const val EXTRA_SNOOZE_MINUTES = "snooze_minutes"
}
