package com.caldatia.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

/**
 * Arms two alarms per occurrence: the reminder at its trigger (snooze time if set, else the
 * scheduled time) for [ReminderAlarmReceiver], and the expiry a day after the scheduled time for
 * [ReminderExpiryReceiver]. A trigger already past arms only the expiry.
 */
class AndroidReminderScheduler(context: Context) : ReminderScheduler {
    private val context = context.applicationContext
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    override fun schedule(occurrence: DoseOccurrenceEntity) {
        val triggerAt = ReminderRestorePlan.triggerAt(occurrence)
        if (triggerAt > System.currentTimeMillis()) {
            setAlarm(triggerAt, fireIntent(occurrence, triggerAt))
        }
        setAlarm(occurrence.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS, expiryIntent(occurrence.id))
    }

    /** Cancels the alarms armed for the occurrence's current trigger and its expiry. */
    override fun cancel(occurrence: DoseOccurrenceEntity) {
        val fire = fireIntent(occurrence, ReminderRestorePlan.triggerAt(occurrence))
        alarmManager.cancel(fire)
        fire.cancel()
        val expiry = expiryIntent(occurrence.id)
        alarmManager.cancel(expiry)
        expiry.cancel()
    }

    /**
     * Exact alarms are a reliability preference: without the grant (or when the system refuses it
     * with a SecurityException) the alarm is set inexact, so it may arrive late but still arrives.
     */
    private fun setAlarm(atEpochMillis: Long, operation: PendingIntent) {
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        if (exactAllowed) {
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMillis, operation)
                return
            } catch (_: SecurityException) {
            }
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMillis, operation)
    }

    // The data URI's last segment is the trigger, which ReminderAlarmReceiver reads back.
    private fun fireIntent(occurrence: DoseOccurrenceEntity, triggerAt: Long): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java)
            .setAction(ReminderIntents.ACTION_FIRE)
            .setData(Uri.parse("nisa://reminder/fire/${occurrence.id}/$triggerAt"))
            .putExtra(ReminderIntents.EXTRA_OCCURRENCE_ID, occurrence.id)
        return PendingIntent.getBroadcast(
            context,
            ReminderRequestCodes.fire(occurrence.id, triggerAt),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun expiryIntent(occurrenceId: String): PendingIntent {
        val intent = Intent(context, ReminderExpiryReceiver::class.java)
            .setAction(ReminderIntents.ACTION_EXPIRE)
            .setData(Uri.parse("nisa://reminder/expire/$occurrenceId"))
            .putExtra(ReminderIntents.EXTRA_OCCURRENCE_ID, occurrenceId)
        return PendingIntent.getBroadcast(
            context,
            ReminderRequestCodes.expiry(occurrenceId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
