/*
 * Steps a spoken announcement through Speak, then a Gap after each completion, until the
 * configured count is reached, then stays Finished.
 */
package com.caldatia.app.domain.reminder

/**
 * Finite lifecycle for the bounded spoken announcement: up to three
 * announcements separated by gaps.
 */
class VoiceAnnouncementCursor {
    private var spoken = 0
    private var finished = false

    fun start(): VoiceStep = if (finished) VoiceStep.Finished else VoiceStep.Speak

    fun onSpeakCompleted(): VoiceStep {
        if (finished) return VoiceStep.Finished
        // Counts only completed announcements; once the limit is reached, every call returns
        // Finished.
        spoken += 1
        if (spoken >= VoiceReminderCopy.ANNOUNCEMENTS) {
            finished = true
            return VoiceStep.Finished
        }
        return VoiceStep.Gap(VoiceReminderCopy.GAP_AFTER_COMPLETION_MS)
    }

    fun onGapCompleted(): VoiceStep = if (finished) VoiceStep.Finished else VoiceStep.Speak

    fun spokenCount(): Int = spoken
}
