package com.caldatia.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * User swiped away the reminder. That is an event, not consent to mark the dose taken:
 * no dose status is written. Only voice playback for that occurrence is stopped.
 */
class ReminderDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Either source may be absent, so this can be null; then only the log line runs and no
        // playback is stopped.
        val occurrenceId = ReminderNotificationPresentation.agreedOccurrenceId(
            extra = intent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID),
            uriOccurrenceId = intent.data?.lastPathSegment,
        )
        Log.i(TAG, "Notification cleared occurrence=$occurrenceId. No dose status was written.")
        // Dismissal stops voice playback only; the occurrence stays open for expiry or an explicit
        // action.
        occurrenceId?.let { VoiceReminderControls.stopOccurrence(context, it) }
    }

    private companion object { const val TAG = "NisaMedBoot" }
}
