package com.caldatia.app.reminder

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

/**
 * Restore reminders that are still worth saying.
 *
 * Pending or snoozed occurrences scheduled within the last 24 hours are
 * considered. The earliest future trigger of each schedule is armed, and
 * candidates whose trigger time has already passed are returned separately.
 */
object ReminderRestorePlan {

    /**
     * 24 hours in milliseconds: 24 × 60 × 60,000 = 86,400,000.
     */
    const val WINDOW_MS: Long = 24L * 60L * 60_000L

    fun select(
        open: List<DoseOccurrenceEntity>,
        nowEpochMillis: Long,
    ): ReminderArmPlan {
        // The window is measured from the scheduled time, not the snooze time. An occurrence
        // scheduled 25 hours ago is dropped even if its snooze ends in the future.
        val candidates = open.filter {
            (it.lifecycleState == "PENDING" ||
                it.lifecycleState == "SNOOZED") &&
                it.scheduledAtEpochMillis + WINDOW_MS > nowEpochMillis
        }

        val future = candidates.filter { triggerAt(it) > nowEpochMillis }
        // Only one occurrence per schedule is armed. Later future occurrences of the same schedule
        // appear in neither list.
        val earliest = future.groupBy { it.scheduleId }.values.map { group ->
            group.minBy { triggerAt(it) }
        }
        val armedIds = earliest.map { it.id }.toSet()
        // Only candidates whose trigger has already passed are reported here.
        val unarmed = candidates.filter {
            it.id !in armedIds && triggerAt(it) <= nowEpochMillis
        }
        return ReminderArmPlan(earliest, unarmed)
    }

    /**
     * A snooze time, when set, replaces the scheduled time.
     */
    fun triggerAt(occurrence: DoseOccurrenceEntity): Long =
        occurrence.snoozedUntilEpochMillis ?: occurrence.scheduledAtEpochMillis

    fun forProfile(
        open: List<DoseOccurrenceEntity>,
        profileId: String,
    ): List<DoseOccurrenceEntity> = open.filter { it.profileId == profileId }
}
