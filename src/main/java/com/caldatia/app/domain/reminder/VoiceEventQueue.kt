/*
 * Serializes voice reminders so that one event is active while up to waitingLimit others wait in
 * FIFO order, and offered keys are remembered so repeats are refused. Completing or stopping the
 * active event promotes the next waiting one, which the caller then starts. Every public method
 * synchronizes on the queue.
 */
package com.caldatia.app.domain.reminder

class VoiceEventQueue(private val waitingLimit: Int = VoiceReminderCopy.WAITING_LIMIT) {
    /**
     * Keys are never removed, not even by stopAll, so a re-offered event is a Duplicate for the
     * queue's whole lifetime.
     */
    private val seen = linkedSetOf<String>()
    private val waiting = ArrayDeque<VoiceEvent>()
    var active: VoiceEvent? = null
        private set

    @Synchronized
    fun offer(event: VoiceEvent): VoiceOffer = when {
        event.key in seen -> VoiceOffer.Duplicate
        // A full line still records the key, so offering the same event again reports Duplicate
        // instead of Dropped.
        active != null && waiting.size >= waitingLimit -> {
            seen += event.key
            VoiceOffer.Dropped
        }
        else -> {
            seen += event.key
            if (active == null) {
                active = event
                VoiceOffer.Accepted(startNow = true)
            } else {
                waiting.addLast(event)
                VoiceOffer.Accepted(startNow = false)
            }
        }
    }

    @Synchronized
    fun completeActive(): VoiceEvent? {
        active = null
        return promote()
    }

    @Synchronized
    fun stopOccurrence(occurrenceId: String): VoiceEvent? {
        waiting.removeAll { it.occurrenceId == occurrenceId }
        if (active?.occurrenceId != occurrenceId) return active
        active = null
        return promote()
    }

    @Synchronized
    fun stopOwner(ownerUid: String): VoiceEvent? {
        waiting.removeAll { it.ownerUid == ownerUid }
        if (active?.ownerUid != ownerUid) return active
        active = null
        return promote()
    }

    @Synchronized
    fun stopAll() {
        active = null
        waiting.clear()
    }

    @Synchronized
    fun isIdle(): Boolean = active == null && waiting.isEmpty()

    @Synchronized
    fun waitingCount(): Int = waiting.size

    private fun promote(): VoiceEvent? {
        active = waiting.removeFirstOrNull()
        return active
    }
}
