/*
 * Handles the alarm broadcast for one dose occurrence. It takes the occurrence id from an intent
 * extra and the expected trigger time from the intent data, then moves the work onto an IO
 * coroutine using goAsync. The delivery path runs in this order: load the occurrence, check its
 * lifecycle state, load its medication, optionally start speech, claim the sound handoff, post the
 * notification, and then arm the following occurrence. Each step writes a BootTrace line under
 * TAG. If posting fails, the handoff is abandoned, any speech is stopped and nothing further is
 * armed.
 */
package com.caldatia.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.reminder.ReminderDeliveryGate
import com.caldatia.app.domain.reminder.ReminderSoundHandoff
import com.caldatia.app.domain.reminder.VoiceDelivery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val receivedAt = System.currentTimeMillis()
        val occurrenceId = intent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID)
        // The trigger comes from the last path segment of the data URI; a missing or non-numeric
        // segment gives null, and deliver then uses ReminderRestorePlan.triggerAt instead.
        val expectedTrigger = intent.data?.lastPathSegment?.toLongOrNull()
        BootTrace.append(
            context,
            TAG,
            "receiver entered occurrence=$occurrenceId expectedTrigger=$expectedTrigger now=$receivedAt pid=${Process.myPid()}",
        )
        // With no id there is nothing to look up, so this returns before goAsync is called.
        if (occurrenceId == null) {
            BootTrace.append(context, TAG, "receiver stopped reason=missing-occurrence-id")
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns; the finally block must call
        // finish on every path, including exceptions, or the pending result is never released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                deliver(context, occurrenceId, expectedTrigger, receivedAt)
            } catch (error: Exception) {
                BootTrace.append(
                    context,
                    TAG,
                    "receiver failed occurrence=$occurrenceId type=${error.javaClass.simpleName}",
                )
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun deliver(
        context: Context,
        occurrenceId: String,
        expectedTrigger: Long?,
        receivedAt: Long,
    ) {
        // This cast requires the application class to be NisaMedApplication; any other class
        // throws here, which the handler in onReceive logs.
        val application = context.applicationContext as NisaMedApplication
        BootTrace.append(context, TAG, "environment ${ReminderNotifications.environment(context)}")
        val occurrence = application.database.reminderDao().getOccurrence(occurrenceId)
        if (occurrence == null) {
            BootTrace.append(context, TAG, "occurrence lookup miss occurrence=$occurrenceId")
            return
        }
        // Trace lines carry this alias in place of the raw profile id.
        val ownerAlias = OwnerAlias.of(occurrence.profileId)
        BootTrace.append(
            context,
            TAG,
            "entry scheduleId=${occurrence.scheduleId} occurrenceId=$occurrenceId receivedAt=$receivedAt " +
                "state=${occurrence.lifecycleState} scheduledAt=${occurrence.scheduledAtEpochMillis} " +
                "expectedTrigger=$expectedTrigger owner=$ownerAlias",
        )
        // This check uses the lifecycle state alone, so a closed state returns before the
        // medication query runs.
        if (!ReminderDeliveryGate.isOpen(occurrence.lifecycleState)) {
            BootTrace.append(context, TAG, "notification skipped occurrence=$occurrenceId reason=state-${occurrence.lifecycleState}")
            return
        }
        val medication = application.database.medicationDao().getById(occurrence.medicationId)
        // A medication whose id is blank is treated the same as a missing one.
        val hasMedication = medication != null && medication.id.isNotBlank()
        // The explicit null check also lets medication be used as non-null below.
        if (!ReminderDeliveryGate.shouldDeliver(occurrence.lifecycleState, hasMedication) || medication == null) {
            BootTrace.append(context, TAG, "notification skipped occurrence=$occurrenceId reason=medication-missing")
            return
        }
        // A mismatch is only traced; delivery continues either way.
        val ownerMatches = medication.profileId == occurrence.profileId
        BootTrace.append(
            context,
            TAG,
            "owner check ${if (ownerMatches) "match" else "mismatch"} occurrence=$occurrenceId owner=$ownerAlias",
        )
        // If reading the voice setting throws, voice is treated as disabled.
        val voiceEnabled = runCatching { application.voiceReminderEnabledFor(occurrence.profileId) }
            .getOrDefault(false)
        val triggerAt = expectedTrigger ?: ReminderRestorePlan.triggerAt(occurrence)
        // The first two arguments are fixed at true, so whether speech is attempted depends only
        // on voiceEnabled; speak reports whether speech actually started.
        val speechLaunched = if (VoiceDelivery.shouldSpeak(true, true, voiceEnabled)) {
            VoiceReminderControls.speak(
                context,
                occurrence.id,
                triggerAt,
                occurrence.profileId,
            )
        } else {
            false
        }
        // Claim the sound handoff for this occurrence before posting.
        val useSilentChannel = ReminderSoundHandoff.useSilentChannel(voiceEnabled, speechLaunched)
        // The notification is posted with the value claimForPost returns, not with
        // useSilentChannel directly.
        val silentPost = ReminderSoundHandoff.claimForPost(occurrence.id, useSilentChannel)
        BootTrace.append(
            context,
            TAG,
            "notification posting attempted occurrence=$occurrenceId voice=$voiceEnabled " +
                "speechLaunch=$speechLaunched silentChannel=$silentPost",
        )
        try {
            ReminderNotifications.show(context, occurrence, medication, silentPost)
            BootTrace.append(
                context,
                TAG,
                "notification result=posted scheduleId=${occurrence.scheduleId} occurrenceId=$occurrenceId",
            )
        } catch (error: Exception) {
            // The claimed handoff is released and any started speech is stopped, so no voice keeps
            // playing for a notification that never appeared.
            ReminderSoundHandoff.abandonPost(occurrence.id)
            if (speechLaunched) VoiceReminderControls.stopOccurrence(context, occurrence.id)
            BootTrace.append(
                context,
                TAG,
                "notification result=failed scheduleId=${occurrence.scheduleId} " +
                    "occurrenceId=$occurrenceId type=${error.javaClass.simpleName}",
            )
            return
        }
        // Reached only after a successful post, so a failed post leaves the following occurrence
        // unarmed.
        application.reminderCoordinator.armFollowing(occurrence.scheduleId, occurrence.scheduledAtEpochMillis, occurrence.profileId)
    }

    private companion object {
        const val TAG = "NisaMedFire"
    }
}
