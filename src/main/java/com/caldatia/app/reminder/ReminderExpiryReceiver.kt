/*
 * Handles the expire broadcast for one occurrence by moving its database work onto an IO coroutine
 * while goAsync keeps the broadcast open. The occurrence id comes from the intent extra and the
 * row is reloaded. The close happens only if the row's state and its one-day age both qualify, and
 * the follow-up steps depend on that close touching exactly one row.
 */
package com.caldatia.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.data.local.entity.DoseEventEntity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Closes an armed exact reminder once it is a day past its scheduled time. The occurrence is
 * closed as unacknowledged only while still pending or snoozed; when that close succeeds, a
 * system event is appended, the alarm is disarmed, the notification cleared and the following
 * dose armed.
 */
class ReminderExpiryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra returns before goAsync is called, so no pending result is left open.
        val occurrenceId = intent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID) ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as NisaMedApplication
                val dao = app.database.reminderDao()
                val occurrence = dao.getOccurrence(occurrenceId) ?: return@launch
                val now = System.currentTimeMillis()
                // For a dose scheduled at 08:00, expiresAt is 08:00 the next day, so a delivery
                // before then changes nothing.
                val expiresAt = occurrence.scheduledAtEpochMillis + DAY_MS

                if (setOf("PENDING", "SNOOZED").contains(occurrence.lifecycleState) && now >= expiresAt) {
                    VoiceReminderControls.stopOccurrence(context, occurrence.id)
                    val closed = dao.closeOccurrence(occurrence.id, "UNACKNOWLEDGED", now)
                    // Any return other than 1 skips the event, the disarm, the notification cancel
                    // and the re-arm.
                    if (closed == 1) {
                        dao.appendEvent(DoseEventEntity(
                            id = UUID.randomUUID().toString(), occurrenceId = occurrence.id,
                            eventType = "UNACKNOWLEDGED", actorId = "SYSTEM",
                            actorType = "SYSTEM",
                            deviceActionAtEpochMillis = now,
                            syncState = "PENDING_SYNC",
                        ))
                        app.reminderCoordinator.disarm(occurrence)
                        ReminderNotifications.cancel(context, occurrence.id)
                        app.reminderCoordinator.armFollowing(occurrence.scheduleId, occurrence.scheduledAtEpochMillis, occurrence.profileId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Reminder expiry failed", e)
            } finally {
                // Runs on every path, including the early return when the occurrence row is
                // missing and after a logged exception.
                pending.finish()
            }
        }
    }

    companion object {
        private const val DAY_MS = 86_400_000L
        private const val TAG = "NisaMedReminder"
    }
}
