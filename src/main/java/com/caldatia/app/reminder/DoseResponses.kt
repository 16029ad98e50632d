package com.caldatia.app.reminder

import android.content.Context
import android.util.Log
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.medication.DoseTakenStore
import com.caldatia.app.domain.reminder.ReminderDeliveryGate
import com.caldatia.app.domain.reminder.SnoozeTiming
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Taken, Snooze and Skip for one dose, from the dose-detail screen or the notification actions.
 * Every response stops the dose's speech and clears its notification. Taken and Skip close the
 * dose and arm the schedule's next one; Snooze keeps it open and re-arms it at the snooze time.
 */
object DoseResponses {
    fun taken(context: Context, occurrenceId: String) =
        launch(context, occurrenceId, ReminderIntents.ACTION_TAKEN, SnoozeTiming.DEFAULT_MINUTES)

    fun snoozeTenMinutes(context: Context, occurrenceId: String) =
        launch(context, occurrenceId, ReminderIntents.ACTION_SNOOZE, SnoozeTiming.DEFAULT_MINUTES)

    fun skipped(context: Context, occurrenceId: String) =
        launch(context, occurrenceId, ReminderIntents.ACTION_SKIPPED, SnoozeTiming.DEFAULT_MINUTES)

    // Fire-and-forget for the UI: the screen does not wait for the result.
    private fun launch(context: Context, occurrenceId: String, action: String, snoozeMinutes: Int) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                respond(appContext, occurrenceId, action, snoozeMinutes)
            } catch (error: Exception) {
                Log.e(TAG, "Dose response failed action=$action", error)
            }
        }
    }

    /** Returns true when the dose was closed or snoozed by this call. */
    suspend fun respond(context: Context, occurrenceId: String, action: String, snoozeMinutes: Int): Boolean {
        val app = context.applicationContext as NisaMedApplication
        val dao = app.database.reminderDao()
        val occurrence = dao.getOccurrence(occurrenceId) ?: return false
        VoiceReminderControls.stopOccurrence(context, occurrenceId)
        ReminderNotifications.cancel(context, occurrenceId)
        // A dose already taken, skipped or expired keeps its result.
        if (!ReminderDeliveryGate.isOpen(occurrence.lifecycleState)) return false
        val now = System.currentTimeMillis()
        val done = when (action) {
            ReminderIntents.ACTION_TAKEN -> DoseTakenStore(app.database).record(occurrence, now)
            ReminderIntents.ACTION_SKIPPED -> {
                val closed = dao.closeOccurrence(occurrence.id, "SKIPPED", now) == 1
                if (closed) dao.appendEvent(event(occurrence.id, "SKIPPED", occurrence.profileId, now))
                closed
            }
            ReminderIntents.ACTION_SNOOZE -> {
                if (!SnoozeTiming.allowed(occurrence.snoozeCount, now, occurrence.scheduledAtEpochMillis, ReminderRestorePlan.WINDOW_MS)) {
                    return false
                }
                val snoozed = occurrence.copy(
                    snoozeCount = occurrence.snoozeCount + 1,
                    snoozedUntilEpochMillis = SnoozeTiming.untilEpochMillis(now, snoozeMinutes),
                    lifecycleState = "SNOOZED",
                )
                // The alarm of the old trigger is withdrawn before the new one is armed.
                app.reminderCoordinator.disarm(occurrence)
                dao.upsertOccurrence(snoozed)
                dao.appendEvent(event(occurrence.id, "SNOOZED", occurrence.profileId, now))
                app.reminderCoordinator.arm(snoozed)
                return true
            }
            else -> return false
        }
        if (done) {
            app.reminderCoordinator.disarm(occurrence)
            app.reminderCoordinator.armFollowing(occurrence.scheduleId, occurrence.scheduledAtEpochMillis, occurrence.profileId)
        }
        return done
    }

    private fun event(occurrenceId: String, type: String, profileId: String, now: Long) = DoseEventEntity(
        id = UUID.randomUUID().toString(),
        occurrenceId = occurrenceId,
        eventType = type,
        actorId = profileId,
        actorType = "PATIENT",
        deviceActionAtEpochMillis = now,
        syncState = "PENDING_SYNC",
    )

    private const val TAG = "NisaMedReminder"
}
