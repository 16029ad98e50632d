package com.caldatia.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.caldatia.app.domain.reminder.SnoozeTiming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The Taken, Snooze and Skip buttons of the reminder notification. */
class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val occurrenceId = ReminderNotificationPresentation.agreedOccurrenceId(
            extra = intent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID),
            uriOccurrenceId = intent.data?.lastPathSegment,
        ) ?: return
        val minutes = intent.getIntExtra(ReminderIntents.EXTRA_SNOOZE_MINUTES, SnoozeTiming.DEFAULT_MINUTES)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DoseResponses.respond(context, occurrenceId, action, minutes)
            } catch (error: Exception) {
                Log.e(TAG, "Reminder action failed action=$action", error)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object { const val TAG = "NisaMedReminder" }
}
