package com.caldatia.app.data.medication

import androidx.room.withTransaction
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.domain.scheduling.OccurrenceStockPlan

/**
 * Adds missing dose occurrences for reminder schedules, doing all reads and writes through the
 * given Room database.
 */
class OccurrenceReplenishment(
    private val database: NisaMedDatabase
) {
    /**
     * Counts the occurrences inserted across each active schedule of the profile; each schedule
     * gets its own withTransaction call, and the same profile id is required for every one.
     */
    suspend fun replenishProfile(profileId: String, nowEpochMillis: Long): Int =
        database.reminderDao().activeScheduleIdsForProfile(profileId)
            .sumOf { scheduleId ->
                replenishSchedule(scheduleId, nowEpochMillis, requiredProfileId = profileId).size
            }

    suspend fun replenishSchedule(
        scheduleId: String,
        nowEpochMillis: Long,
        requiredProfileId: String
    ): List<DoseOccurrenceEntity> = database.withTransaction {
        replenishInCurrentTransaction(scheduleId, nowEpochMillis, requiredProfileId)
    }

    /**
     * Opens no transaction of its own, so callers must already hold one, as replenishSchedule
     * does.
     */
    suspend fun replenishInCurrentTransaction(
        scheduleId: String,
        nowEpochMillis: Long,
        requiredProfileId: String
    ): List<DoseOccurrenceEntity> {
        val reminderDao = database.reminderDao()
        // A schedule id with no row yields an empty list rather than an error.
        val schedule = reminderDao.getSchedule(scheduleId) ?: return emptyList()
        val medication = database.medicationDao().getById(schedule.medicationId)
        // Returns an empty list when the plan refuses this medication, schedule and profile, or
        // when no medication row exists.
        if (!OccurrenceStockPlan.allows(medication, schedule, requiredProfileId) || medication == null) {
            return emptyList()
        }
        // The plan picks new occurrences from these existing rows, the selected dates and the
        // current time.
        val existing = reminderDao.occurrencesForSchedule(scheduleId)
        val selectedDates = reminderDao.selectedLocalDates(scheduleId)
        // Only occurrences actually inserted (insert did not return -1) are reported back.
        return OccurrenceStockPlan.plan(schedule, medication, existing, selectedDates, nowEpochMillis)
            .filter { occurrence -> reminderDao.insertOccurrence(occurrence) != -1L }
    }
}
