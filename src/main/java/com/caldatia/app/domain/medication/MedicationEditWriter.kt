/*
 * Declares the suspend storage operations a medication edit relies on: reading a medication's
 * schedules and their occurrences, deleting occurrences and their events, upserting medication and
 * schedule rows, deleting and inserting a schedule's date rows, retiring one schedule, and
 * replenishing a schedule's occurrences from a given time and profile.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

interface MedicationEditWriter {
    suspend fun schedules(medicationId: String): List<ScheduleEntity>

    suspend fun occurrences(scheduleIds: List<String>): List<DoseOccurrenceEntity>

    suspend fun deleteEvents(occurrenceIds: List<String>)

    suspend fun deleteOccurrences(occurrenceIds: List<String>)

    suspend fun upsertMedication(medication: MedicationEntity)

    suspend fun upsertSchedule(schedule: ScheduleEntity)

    suspend fun deleteDates(scheduleId: String)

    suspend fun insertDates(dates: List<ScheduleDateEntity>)

    suspend fun retireSchedule(scheduleId: String)

    suspend fun replenish(
        scheduleId: String,
        nowEpochMillis: Long,
        profileId: String,
    ): List<DoseOccurrenceEntity>
}
