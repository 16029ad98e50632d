/*
 * Playback step: speak, wait the given milliseconds, or finish.
 */
package com.caldatia.app.domain.reminder

sealed class VoiceStep {
    data object Speak : VoiceStep()
    data class Gap(val delayMillis: Long) : VoiceStep()
    data object Finished : VoiceStep()
}
