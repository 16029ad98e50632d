/*
 * One voice reminder; its key pairs occurrence and trigger time for deduplication.
 */
package com.caldatia.app.domain.reminder

data class VoiceEvent(val occurrenceId: String, val triggerAtEpochMillis: Long, val ownerUid: String) {
    val key: String = "$occurrenceId|$triggerAtEpochMillis"
}
