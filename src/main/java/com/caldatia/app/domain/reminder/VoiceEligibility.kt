/*
 * Permits voice only when enabled and a non-blank active owner equals the occurrence owner.
 */
package com.caldatia.app.domain.reminder

object VoiceEligibility {
    fun allows(
        activeOwnerUid: String?,
        occurrenceOwnerUid: String,
        voiceEnabled: Boolean,
    ): Boolean = voiceEnabled && !activeOwnerUid.isNullOrBlank() && activeOwnerUid == occurrenceOwnerUid
}
