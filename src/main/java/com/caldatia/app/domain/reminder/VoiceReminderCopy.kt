/*
 * Constants for spoken reminders: sentence, announcement count, completion gap in milliseconds,
 * queue waiting limit, channel ids.
 */
package com.caldatia.app.domain.reminder

object VoiceReminderCopy {
    const val SENTENCE = "It's time for your medication."
    const val ANNOUNCEMENTS = 3
    const val GAP_AFTER_COMPLETION_MS = 1_000L
    const val WAITING_LIMIT = 1
    const val ORIGINAL_CHANNEL_ID = "medication_reminders"
    const val SILENT_CHANNEL_ID = "medication_reminders_voice"
}
