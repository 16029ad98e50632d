/*
 * Keeps alarm reminders for dose occurrences in line with the local database, and does all of its
 * work under one coroutine Mutex. reconcile either cancels every open alarm when there is no
 * profile, or it does three steps in order: it closes that profile's expired occurrences as
 * UNACKNOWLEDGED, generates future occurrences, then cancels and re-arms the profile's open
 * occurrences as ReminderRestorePlan.select decides. It returns a ReminderRestoreReport. arm,
 * disarm and armFollowing pass single occurrences to ReminderScheduler under the same lock, and
 * each step is written to BootTrace under TAG.
 */
package com.caldatia.app.reminder

import android.content.Context
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.medication.OccurrenceReplenishment
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReminderCoordinator(
    private val context: Context,
    private val database: NisaMedDatabase,
    private val scheduler: ReminderScheduler,
) {
    /**
     * kotlinx Mutex is not reentrant, so the private helpers that run inside withLock must never
     * call reconcile, arm, disarm or armFollowing, or the coroutine suspends forever on its own
     * lock.
     */
    private val mutex = Mutex()
    private val replenishment = OccurrenceReplenishment(database)

    // Reconciliation and arming are serialized through a single mutex.
    suspend fun reconcile(profileId: String?): ReminderRestoreReport =
        mutex.withLock {
            // A null or blank profile is treated as no active account: alarms for open occurrences
            // of every profile are cancelled, and no rows change.
            if (profileId.isNullOrBlank()) {
                return@withLock disarmAll("no active account")
            }
            // Expired rows are closed before the restore step reads open occurrences, so they are
            // not counted or re-armed. Replenishment runs first for the same reason, so that the
            // rows it writes are part of that read.
            val missedClosed = closeExpired(profileId)
            val generated = replenishment.replenishProfile(
                profileId = profileId,
                nowEpochMillis = System.currentTimeMillis(),
            )
            BootTrace.append(
                context,
                TAG,
                "Replenished future occurrences=$generated profile=${OwnerAlias.of(profileId)}",
            )
            return@withLock restoreUpcoming(profileId, missedClosed)
        }

    suspend fun disarm(occurrence: DoseOccurrenceEntity) {
        // Only the alarm is cancelled here; the occurrence row keeps its state.
        mutex.withLock {
            scheduler.cancel(occurrence)
        }
    }

    suspend fun arm(occurrence: DoseOccurrenceEntity) {
        mutex.withLock {
            scheduler.schedule(occurrence)
        }
    }

    // Arms only the next pending occurrence of the schedule after the given time.
    suspend fun armFollowing(
        scheduleId: String,
        afterScheduledAtEpochMillis: Long,
        requiredProfileId: String,
    ) {
        // The schedule is topped up inside the lock before the lookup, so the following occurrence
        // can exist even if none was stored yet.
        mutex.withLock {
            armFollowingLocked(scheduleId, afterScheduledAtEpochMillis, requiredProfileId)
        }
    }

    private suspend fun disarmAll(reason: String): ReminderRestoreReport {
        val dao = database.reminderDao()
        val occurrences = dao.getOpenOccurrences()
        occurrences.forEach { scheduler.cancel(it) }
        BootTrace.append(
            context,
            TAG,
            "Disarmed open=${occurrences.size} reason=$reason. Dose rows were not deleted.",
        )
        // Only the first positional field carries the count; the next three are zero because
        // nothing was closed or armed.
        return ReminderRestoreReport(occurrences.size, 0, 0, 0)
    }

    // Occurrences expire 24 hours (86 400 000 ms) after their scheduled time.
    private suspend fun closeExpired(profileId: String): Int {
        // One timestamp serves as the expiry cutoff, closedAt and the event time, so all three
        // agree. The cutoff is inclusive: an occurrence at T closes once now equals T + WINDOW_MS.
        val now = System.currentTimeMillis()
        val dao = database.reminderDao()
        var closed = 0
        dao.getOpenOccurrences()
            .filter { it.profileId == profileId && it.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS <= now }
            .forEach { occurrence ->
                // Only occurrences this call actually closed are counted and logged.
                if (dao.closeOccurrence(
                        id = occurrence.id,
                        state = "UNACKNOWLEDGED",
                        closedAt = now,
                    ) == 1
                ) {
                    // When closeOccurrence affects no row, the occurrence was already closed
                    // elsewhere, so no second UNACKNOWLEDGED event is appended and nothing is
                    // cancelled.
                    closed++
                    dao.appendEvent(
                        DoseEventEntity(
                            id = UUID.randomUUID().toString(),
                            occurrenceId = occurrence.id,
                            eventType = "UNACKNOWLEDGED",
                            actorId = "SYSTEM",
                            actorType = "SYSTEM",
                            deviceActionAtEpochMillis = now,
                            syncState = "PENDING_SYNC",
                        ),
                    )
                    // Both the pending alarm and any shown notification are removed, so a closed
                    // dose no longer prompts the user.
                    scheduler.cancel(occurrence)
                    ReminderNotifications.cancel(context, occurrence.id)
                    BootTrace.append(
                        context,
                        TAG,
                        "Closed missed occurrence=${occurrence.id} schedule=${occurrence.scheduleId} " +
                            "scheduledAt=${occurrence.scheduledAtEpochMillis} " +
                            "expiry=${occurrence.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS}",
                    )
                }
            }
        return closed
    }

    private suspend fun restoreUpcoming(
        profileId: String,
        missedClosed: Int,
    ): ReminderRestoreReport {
        val now = System.currentTimeMillis()
        val dao = database.reminderDao()
        val allOpen = dao.getOpenOccurrences()
        val scheduleCount = dao.countActiveSchedules()
        val medicationsCount = database.medicationDao().countActive(profileId)
        val openForProfile = ReminderRestorePlan.forProfile(allOpen, profileId)
        val otherAccountsOpen = allOpen.filter { it.profileId != profileId }
        // Each occurrence falls into exactly one of these two counts, so futureCount + pastCount
        // always equals openForProfile.size.
        val futureCount = openForProfile.count { ReminderRestorePlan.triggerAt(it) > now }
        val pastCount = openForProfile.count { ReminderRestorePlan.triggerAt(it) <= now }
        BootTrace.append(
            context,
            TAG,
            "db open success medications=$medicationsCount schedules=$scheduleCount open=${openForProfile.size} future=$futureCount unresolvedPast=$pastCount otherAccounts=${otherAccountsOpen.size} now=$now",
        )
        otherAccountsOpen.forEach { occurrence ->
            scheduler.cancel(occurrence)
            BootTrace.append(context, TAG, "Skipped other-account occurrence=${occurrence.id} schedule=${occurrence.scheduleId}")
        }
        val plan = ReminderRestorePlan.select(openForProfile, now)
        // Every alarm of the profile is cancelled before arming, which clears alarms left by an
        // earlier run for occurrences the plan no longer picks. Reversing the order would cancel
        // the fresh alarms.
        openForProfile.forEach { scheduler.cancel(it) }
        // armSafely catches failures, so one occurrence that fails to schedule does not stop the
        // rest from being armed.
        plan.reminders.forEach { armSafely(it) }
        plan.expiryOnly.forEach { armSafely(it) }
        // The rows that were not armed are those in neither plan list. Their log line always gives
        // the same reason text.
        openForProfile
            .filter { occurrence -> occurrence.id !in (plan.reminders + plan.expiryOnly).map { it.id }.toSet() }
            .forEach { occurrence ->
                val trigger = ReminderRestorePlan.triggerAt(occurrence)
                val expiry = occurrence.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS
                BootTrace.append(
                    context,
                    TAG,
                    "Not armed yet occurrence=${occurrence.id} schedule=${occurrence.scheduleId} reason=later-dose-for-same-schedule triggerAt=$trigger snoozedUntil=${occurrence.snoozedUntilEpochMillis} expiry=$expiry now=$now",
                )
            }

        plan.expiryOnly.forEach { occurrence ->
            val trigger = ReminderRestorePlan.triggerAt(occurrence)
            val expiry = occurrence.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS
            BootTrace.append(
                context,
                TAG,
                "Expiry only occurrence=${occurrence.id} schedule=${occurrence.scheduleId} scheduledAt=${occurrence.scheduledAtEpochMillis} snoozedUntil=${occurrence.snoozedUntilEpochMillis} triggerAt=$trigger expiry=$expiry now=$now",
            )
        }

        // futureSelected repeats the armed count, and unresolvedPast uses pastCount from before
        // the plan, not the plan's lists.
        val report = ReminderRestoreReport(
            openDoses = openForProfile.size,
            missedClosed = missedClosed,
            armedReminders = plan.reminders.size,
            expiryOnly = plan.expiryOnly.size,
            activeMedications = medicationsCount,
            futureSelected = plan.reminders.size,
            unresolvedPast = pastCount,
        )
        BootTrace.append(
            context,
            TAG,
            "Restore schedules=$scheduleCount medications=$medicationsCount open=${report.openDoses} future=$futureCount unresolvedPast=$pastCount otherAccounts=${otherAccountsOpen.size} missedClosed=${report.missedClosed} armed=${report.armedReminders} expiryOnly=${report.expiryOnly} now=$now",
        )
        return report
    }

    private fun armSafely(occurrence: DoseOccurrenceEntity) {
        val triggerAt = ReminderRestorePlan.triggerAt(occurrence)
        // The request code is computed only for the trace lines; scheduler.schedule receives just
        // the occurrence.
        val request = ReminderRequestCodes.fire(occurrence.id, triggerAt)
        try {
            scheduler.schedule(occurrence)
            BootTrace.append(
                context,
                TAG,
                "schedule returned occurrence=${occurrence.id} schedule=${occurrence.scheduleId} " +
                    "state=${occurrence.lifecycleState} scheduledAt=${occurrence.scheduledAtEpochMillis} " +
                    "snoozedUntil=${occurrence.snoozedUntilEpochMillis} triggerAt=$triggerAt request=$request " +
                    "expiry=${occurrence.scheduledAtEpochMillis + ReminderRestorePlan.WINDOW_MS}",
            )
        } catch (e: Exception) {
            // Only the exception's class name is logged, and the failure is not rethrown to
            // reconcile.
            BootTrace.append(
                context,
                TAG,
                "schedule failed occurrence=${occurrence.id} triggerAt=$triggerAt request=$request " +
                    "type=${e.javaClass.simpleName}",
            )
        }
    }

    private suspend fun armFollowingLocked(
        scheduleId: String,
        afterScheduledAtEpochMillis: Long,
        requiredProfileId: String,
    ) {
        replenishment.replenishSchedule(
            scheduleId = scheduleId,
            nowEpochMillis = System.currentTimeMillis(),
            requiredProfileId = requiredProfileId,
        )
        // If no pending occurrence follows the given time, the method returns without arming.
        // Unlike armSafely, a scheduling exception here reaches the caller of armFollowing.
        val next = database.reminderDao().nextPendingAfter(
            scheduleId = scheduleId,
            afterEpochMillis = afterScheduledAtEpochMillis,
        ) ?: return
        scheduler.schedule(next)
    }

    private companion object {
        /**
         * This tag labels every BootTrace line the coordinator writes.
         */
        const val TAG = "NisaMedBoot"
    }
}
