package com.caldatia.app.reminder

/**
 * PendingIntent request codes for the armed alarms. A fire code includes the trigger, so a
 * snoozed occurrence gets a new alarm identity; the expiry code depends on the occurrence alone.
 */
object ReminderRequestCodes {
    private const val EXPIRY_SALT = 15

    fun fire(occurrenceId: String, triggerAtEpochMillis: Long): Int =
        occurrenceId.hashCode() * 31 + triggerAtEpochMillis.hashCode()

    fun expiry(occurrenceId: String): Int = occurrenceId.hashCode() * 31 + EXPIRY_SALT
}
