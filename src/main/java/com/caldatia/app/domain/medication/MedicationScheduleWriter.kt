/*
 * Storage operations used by MedicationScheduleSave, called in order: medication, each schedule,
 * dates, then replenish per schedule.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

interface MedicationScheduleWriter {
    suspend fun upsertMedication(medication: MedicationEntity)
    suspend fun upsertSchedule(schedule: ScheduleEntity)
    suspend fun insertDates(dates: List<ScheduleDateEntity>)
    /**
     * Returns occurrences for one schedule from nowEpochMillis; an empty list makes the save
     * throw.
     */
    suspend fun replenish(scheduleId: String, nowEpochMillis: Long, profileId: String): List<DoseOccurrenceEntity>
}
