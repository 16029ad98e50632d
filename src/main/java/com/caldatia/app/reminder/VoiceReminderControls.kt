/*
 * Sends speak and stop requests to VoiceReminderService as foreground-service intents while
 * keeping VoiceHandoffGate and VoiceReminderRuntime in step. speak takes a gate ticket, records a
 * pending start and launches the service. Stop calls send an intent only when the runtime reports
 * a running service or a pending start.
 */
package com.caldatia.app.reminder

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.caldatia.app.domain.reminder.VoiceHandoffGate

/**
 * Control boundary for the foreground speech service. Every stop first
 * updates [VoiceHandoffGate] before signalling the service.
 */
object VoiceReminderControls {
    fun speak(
        context: Context,
        occurrenceId: String,
        triggerAtEpochMillis: Long,
        ownerUid: String,
    ): Boolean {
        // The ticket is issued before the intent is built because its number and epoch are sent as
        // extras.
        val ticket = VoiceReminderRuntime.gate.issue(occurrenceId)
        val intent = Intent(context, VoiceReminderService::class.java)
            .setAction(VoiceReminderService.ACTION_SPEAK)
            .putExtra(VoiceReminderService.EXTRA_OCCURRENCE, occurrenceId)
            .putExtra(VoiceReminderService.EXTRA_TRIGGER, triggerAtEpochMillis)
            .putExtra(VoiceReminderService.EXTRA_OWNER, ownerUid)
            .putExtra(VoiceReminderService.EXTRA_TICKET, ticket.number)
            .putExtra(VoiceReminderService.EXTRA_EPOCH, ticket.epoch)
        // Recorded before launch so that a stop issued while the service is still starting passes
        // shouldSignal; a failed launch takes the count back below.
        VoiceReminderRuntime.noteRequested()
        val launched = launch(context, intent)
        if (!launched) VoiceReminderRuntime.noteLaunchFailed()
        return launched
    }

    fun stopAll(context: Context) {
        // The gate takes the stop even when signal sends nothing.
        VoiceReminderRuntime.gate.stopAll()
        signal(
            context,
            Intent(context, VoiceReminderService::class.java)
                .setAction(VoiceReminderService.ACTION_STOP_ALL),
        )
    }

    fun stopOwner(context: Context, ownerUid: String) {
        // A blank owner id leaves both the gate and the service untouched.
        if (ownerUid.isBlank()) return
        VoiceReminderRuntime.gate.stopOwner(ownerUid)
        signal(
            context,
            Intent(context, VoiceReminderService::class.java)
                .setAction(VoiceReminderService.ACTION_STOP_OWNER)
                .putExtra(VoiceReminderService.EXTRA_OWNER, ownerUid),
        )
    }

    /**
     * Only the gate changes; the service gets no intent.
     */
    fun resumeOwner(ownerUid: String) {
        if (ownerUid.isBlank()) return
        VoiceReminderRuntime.gate.resumeOwner(ownerUid)
    }

    fun stopOccurrence(context: Context, occurrenceId: String) {
        if (occurrenceId.isBlank()) return
        VoiceReminderRuntime.gate.stopOccurrence(occurrenceId)
        signal(
            context,
            Intent(context, VoiceReminderService::class.java)
                .setAction(VoiceReminderService.ACTION_STOP_OCCURRENCE)
                .putExtra(VoiceReminderService.EXTRA_OCCURRENCE, occurrenceId),
        )
    }

    private fun signal(context: Context, intent: Intent) {
        // Returning here avoids starting the service only to stop it, and the launch result is
        // ignored.
        if (!VoiceReminderRuntime.shouldSignal()) return
        launch(context, intent)
    }

    private fun launch(context: Context, intent: Intent): Boolean =
        try {
            ContextCompat.startForegroundService(context, intent)
            true
        } catch (error: Exception) {
            Log.e("CaldaTiaVoice", "Voice service was not started", error)
            false
        }
}
