package com.caldatia.app.domain.reminder

/**
 * Single-owner silent handoff for a reminder event. All state is guarded by
 * one lock.
 */
object ReminderSoundHandoff {
    private val lock = Any()
    private val needsAudible = mutableSetOf<String>()
    private val silentPosted = mutableSetOf<String>()

    /** @return `true` only for the caller that owns the occurrence's one silent visible post. */
    fun claimForPost(occurrenceId: String, wantSilent: Boolean): Boolean = synchronized(lock) {
        // A non-silent request or a pending audible mark clears both sets. That mark is consumed
        // here, so a later silent claim for the same id succeeds.
        if (!wantSilent || occurrenceId in needsAudible) {
            needsAudible.remove(occurrenceId)
            silentPosted.remove(occurrenceId)
            false
        } else {
            // Only the first silent claim for an occurrence owns its post.
            silentPosted.add(occurrenceId)
        }
    }

    /** Marks the occurrence as needing an audible post; returns true if a silent post had been claimed for it. */
    fun speechUnavailable(occurrenceId: String): Boolean = synchronized(lock) {
        // A true result means a silent post was already claimed and will not be audible.
        needsAudible += occurrenceId
        silentPosted.remove(occurrenceId)
    }

    /** Drops the silent claim; returns true if the occurrence had been marked as needing an audible post. */
    fun abandonPost(occurrenceId: String): Boolean = synchronized(lock) {
        silentPosted -= occurrenceId
        needsAudible.remove(occurrenceId)
    }

    /** The silent channel is used only when voice is enabled and speech launch was accepted. */
    fun useSilentChannel(
        voiceEnabled: Boolean,
        speechLaunchAccepted: Boolean,
    ): Boolean = voiceEnabled && speechLaunchAccepted
}
