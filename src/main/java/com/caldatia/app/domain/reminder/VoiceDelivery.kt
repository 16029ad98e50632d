/*
 * Speech requires all three flags to be true; if any one is false, speech is blocked.
 */
package com.caldatia.app.domain.reminder

/** Pure authorization for voice reminders. */
object VoiceDelivery {
    fun shouldSpeak(
        notificationPosted: Boolean,
        followingArmed: Boolean,
        eligible: Boolean,
    ): Boolean = notificationPosted && followingArmed && eligible
}
