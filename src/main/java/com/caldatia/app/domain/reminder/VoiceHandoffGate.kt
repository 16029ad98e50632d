/*
 * Puts tickets in front of the queue: callers take a ticket per occurrence before offering, and
 * the gate refuses a stale ticket with null before it reaches the queue. stopAll bumps a global
 * epoch that voids every outstanding ticket, while a per-occurrence cancel mark voids only the
 * older numbers.
 */
package com.caldatia.app.domain.reminder

class VoiceHandoffGate(val queue: VoiceEventQueue = VoiceEventQueue()) {
    private var epoch = 0
    private val issued = mutableMapOf<String, Int>()
    private val cancelled = mutableMapOf<String, Int>()
    private val silencedOwners = mutableSetOf<String>()

    @Synchronized fun issue(occurrenceId: String): VoiceTicket {
        val number = (issued[occurrenceId] ?: 0) + 1
        issued[occurrenceId] = number
        return VoiceTicket(number, epoch)
    }

    // Tickets from an earlier epoch, silenced owners, or issued before the last stop are rejected.
    @Synchronized fun offer(event: VoiceEvent, ticket: VoiceTicket): VoiceOffer? = when {
        ticket.epoch != epoch -> null
        event.ownerUid in silencedOwners -> null
        ticket.number <= (cancelled[event.occurrenceId] ?: 0) -> null
        else -> queue.offer(event)
    }

    @Synchronized
    fun stopOccurrence(occurrenceId: String): VoiceEvent? {
        // Cancels every ticket issued so far for this occurrence; after tickets 1 and 2, the mark
        // 2 rejects both, while a later ticket 3 passes.
        cancelled[occurrenceId] = issued[occurrenceId] ?: 0
        return queue.stopOccurrence(occurrenceId)
    }

    @Synchronized fun stopOwner(ownerUid: String): VoiceEvent? { silencedOwners += ownerUid; return queue.stopOwner(ownerUid) }

    @Synchronized fun resumeOwner(ownerUid: String) { silencedOwners -= ownerUid }

    @Synchronized fun stopAll(): VoiceEvent? { epoch++; silencedOwners.clear(); queue.stopAll(); return null }

    /**
     * Unlike stopAll, this keeps the epoch and silenced owners, so outstanding tickets stay valid.
     */
    @Synchronized fun clearQueuedSpeech() { queue.stopAll() }
}
