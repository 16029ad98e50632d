/*
 * Per-occurrence issue number and the gate epoch at issue.
 */
package com.caldatia.app.domain.reminder

data class VoiceTicket(val number: Int, val epoch: Int)
