package com.caldatia.app.domain.reminder

/**
 * Non-destructive delivery-channel policy. Voice delivery uses a separate
 * notification channel, and the app never deletes either channel automatically.
 */
object VoiceChannels {
    /**
     * Voice gets its own channel id, so its channel settings stay apart from the plain channel.
     */
    fun deliveryChannel(voiceEnabled: Boolean): String =
        if (voiceEnabled) VoiceReminderCopy.SILENT_CHANNEL_ID
        else VoiceReminderCopy.ORIGINAL_CHANNEL_ID

    fun preservesOriginalChannel(): Boolean = true

    fun deletesChannel(channelId: String): Boolean = false
}
