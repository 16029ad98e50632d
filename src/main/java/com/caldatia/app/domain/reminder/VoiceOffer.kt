/*
 * Queue result: accepted now or later, duplicate key, or full.
 */
package com.caldatia.app.domain.reminder

sealed class VoiceOffer {
    data class Accepted(val startNow: Boolean) : VoiceOffer()
    data object Duplicate : VoiceOffer()
    data object Dropped : VoiceOffer()
}
