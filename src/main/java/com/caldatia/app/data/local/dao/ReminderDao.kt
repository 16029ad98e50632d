/*
 * Room DAO for schedules, their selected dates, dose occurrences and dose events. Schedules are
 * retired by clearing isActive instead of being deleted. Occurrences are open while PENDING or
 * SNOOZED. closeOccurrence moves an occurrence out of those open states, and correctFinalStatus
 * swaps one final state for another. Both updates check the current state, so a stale call returns
 * 0. The dayMs queries split open occurrences into those still within the window and those already
 * expired.
 */
package com.caldatia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {
    /**
     * Inserts the row, or updates the row with the same key in place, so its dates are kept.
     */
    @Upsert
    suspend fun upsertSchedule(schedule: ScheduleEntity)

    /**
     * ABORT means one conflicting date makes the call throw. Room runs a list insert in a single
     * transaction, so no date from that list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertScheduleDates(dates: List<ScheduleDateEntity>)

    /**
     * Sets isActive to 0 without deleting, so the schedule's dates and occurrences remain. An
     * unknown id changes nothing.
     */
    @Query("UPDATE schedules SET isActive = 0 WHERE id = :id")
    suspend fun retireSchedule(id: String)

    /**
     * Retires every schedule of the medication, including ones already retired.
     */
    @Query("UPDATE schedules SET isActive = 0 WHERE medicationId = :medicationId")
    suspend fun retireSchedulesForMedication(medicationId: String)

    /**
     * Unlike observeActiveSchedules, this includes retired schedules.
     */
    @Query("SELECT * FROM schedules WHERE medicationId = :medicationId ORDER BY localHour, localMinute, id")
    suspend fun schedulesForMedication(medicationId: String): List<ScheduleEntity>

    /**
     * Schedules come in clock order, id breaking ties.
     */
    @Query("SELECT * FROM schedules WHERE medicationId = :medicationId AND isActive = 1 ORDER BY localHour, localMinute, id")
    fun observeActiveSchedules(medicationId: String): Flow<List<ScheduleEntity>>

    @Query("SELECT * FROM schedules WHERE id = :id LIMIT 1")
    suspend fun getSchedule(id: String): ScheduleEntity?

    @Query("SELECT * FROM schedules")
    fun observeSchedules(): Flow<List<ScheduleEntity>>

    /**
     * localDate is compared as text, so the order is by string. It is chronological only if the
     * stored format sorts that way, as zero-padded year-month-day does.
     */
    @Query("SELECT localDate FROM schedule_dates WHERE scheduleId = :scheduleId ORDER BY localDate")
    suspend fun selectedLocalDates(scheduleId: String): List<String>

    /**
     * Clearing a schedule's dates before insertScheduleDates avoids the conflicts on which that
     * insert aborts.
     */
    @Query("DELETE FROM schedule_dates WHERE scheduleId = :scheduleId")
    suspend fun deleteScheduleDates(scheduleId: String)

    /**
     * Overwrites a stored occurrence with the same key, whereas insertOccurrence keeps the stored
     * one.
     */
    @Upsert
    suspend fun upsertOccurrence(occurrence: DoseOccurrenceEntity)

    /**
     * With IGNORE, a conflicting row is not written and Room returns -1 instead of the new rowid,
     * so a caller can tell that the occurrence already existed.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOccurrence(occurrence: DoseOccurrenceEntity): Long

    @Query(
        """
        SELECT * FROM dose_occurrences
        WHERE profileId = :profileId
          AND scheduledAtEpochMillis BETWEEN :from AND :to
        ORDER BY scheduledAtEpochMillis
        """,
    )
    /**
     * BETWEEN includes both ends: with from 0 and to 1_000, a dose at 1_000 is returned.
     */
    fun observeOccurrences(profileId: String, from: Long, to: Long): Flow<List<DoseOccurrenceEntity>>

    @Query(
        """
        SELECT * FROM dose_occurrences
        WHERE profileId = :profileId
        """,
    )
    /**
     * Returns rows unordered and emits again on any change to dose_occurrences.
     */
    fun observeByProfile(profileId: String): Flow<List<DoseOccurrenceEntity>>

    @Query("SELECT * FROM dose_occurrences WHERE id = :id LIMIT 1")
    suspend fun getOccurrence(id: String): DoseOccurrenceEntity?

    @Query("SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED')")
    suspend fun getOpenOccurrences(): List<DoseOccurrenceEntity>

    /**
     * An open occurrence stays in the window until dayMs after its time. With dayMs 86_400_000 and
     * scheduled 1_000, a now of 86_400_999 still matches.
     */
    @Query("SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis + :dayMs > :now ORDER BY scheduledAtEpochMillis")
    suspend fun getOpenOccurrencesWithinWindow(now: Long, dayMs: Long): List<DoseOccurrenceEntity>

    /**
     * This is the complement of getOpenOccurrencesWithinWindow for the same now and dayMs. With
     * dayMs 86_400_000 and scheduled 1_000, 86_401_000 is the first now that matches here.
     */
    @Query("SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis + :dayMs <= :now ORDER BY scheduledAtEpochMillis")
    suspend fun getExpiredOpenOccurrences(now: Long, dayMs: Long): List<DoseOccurrenceEntity>

    @Query(
        "UPDATE dose_occurrences SET lifecycleState = :state, closedAtEpochMillis = :closedAt WHERE id = :id AND lifecycleState IN ('PENDING','SNOOZED')",
    )
    /**
     * Only an open occurrence is closed. A second close returns 0 and keeps the first state and
     * closedAt.
     */
    suspend fun closeOccurrence(id: String, state: String, closedAt: Long): Int

    @Query(
        """
        UPDATE dose_occurrences
        SET lifecycleState = :targetState
        WHERE id = :id
          AND profileId = :profileId
          AND lifecycleState = :currentState
          AND lifecycleState IN ('TAKEN','SKIPPED','UNACKNOWLEDGED')
        """,
    )
    /**
     * Changes the state only if it still equals currentState, is a final state, and the profile
     * matches; otherwise returns 0.
     */
    suspend fun correctFinalStatus(
        id: String,
        profileId: String,
        currentState: String,
        targetState: String,
    ): Int

    @Query(
        """
        SELECT * FROM dose_occurrences
        WHERE scheduleId = :scheduleId AND lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis > :afterEpochMillis
        ORDER BY scheduledAtEpochMillis
        LIMIT 1
        """,
    )
    /**
     * Matches only open (PENDING or SNOOZED) doses at times strictly later than afterEpochMillis.
     * Returns null when none remain.
     */
    suspend fun nextPendingAfter(scheduleId: String, afterEpochMillis: Long): DoseOccurrenceEntity?

    @Query("SELECT * FROM dose_occurrences WHERE scheduleId = :scheduleId")
    suspend fun occurrencesForSchedule(scheduleId: String): List<DoseOccurrenceEntity>

    /**
     * Room expands the list into one bound parameter per id.
     */
    @Query("SELECT * FROM dose_occurrences WHERE scheduleId IN (:scheduleIds)")
    suspend fun occurrencesForSchedules(scheduleIds: List<String>): List<DoseOccurrenceEntity>

    /**
     * A schedule is returned only when both it and its medication are active, so retiring a
     * medication hides its schedules even if their own isActive is still 1.
     */
    @Query(
        """
        SELECT schedules.id FROM schedules
        INNER JOIN medications ON medications.id = schedules.medicationId
        WHERE medications.profileId = :profileId AND medications.isActive = 1 AND schedules.isActive = 1
        """,
    )
    suspend fun activeScheduleIdsForProfile(profileId: String): List<String>

    /**
     * Includes both ends like observeOccurrences but reads once. The id breaks ties between doses
     * at the same millisecond, so the order is repeatable.
     */
    @Query(
        """
        SELECT * FROM dose_occurrences
        WHERE profileId = :profileId
          AND scheduledAtEpochMillis >= :from AND scheduledAtEpochMillis <= :to
        ORDER BY scheduledAtEpochMillis, id
        """,
    )
    suspend fun occurrencesInWindow(
        profileId: String,
        from: Long,
        to: Long,
    ): List<DoseOccurrenceEntity>

    /**
     * Removes the events of the listed occurrences, with each id bound as its own parameter, the
     * same way as deleteOccurrences.
     */
    @Query("DELETE FROM dose_events WHERE occurrenceId IN (:occurrenceIds)")
    suspend fun deleteEventsForOccurrences(occurrenceIds: List<String>)

    @Query("DELETE FROM dose_occurrences WHERE id IN (:ids)")
    suspend fun deleteOccurrences(ids: List<String>)

    /**
     * Despite its name this is an upsert: an event whose key already exists is updated in place
     * rather than added a second time.
     */
    @Upsert
    suspend fun appendEvent(event: DoseEventEntity)

    /**
     * Events come in device action time order, with id breaking ties.
     */
    @Query("SELECT * FROM dose_events WHERE occurrenceId = :occurrenceId ORDER BY deviceActionAtEpochMillis, id")
    fun observeEvents(occurrenceId: String): Flow<List<DoseEventEntity>>

    /**
     * Counts active schedules across all medications and profiles, whatever each medication's own
     * isActive is.
     */
    @Query("SELECT COUNT(*) FROM schedules WHERE isActive = 1")
    suspend fun countActiveSchedules(): Int

    /**
     * Does for occurrences what MedicationDao.reassignProfile does for medications and returns the
     * number of rows moved.
     */
    @Query("UPDATE dose_occurrences SET profileId = :toId WHERE profileId = :fromId")
    suspend fun reassignProfile(fromId: String, toId: String): Int
}
