/*
 * Declares the suspend storage calls MedicationRetirement.apply makes, in its order: read
 * schedules and occurrences, delete events then occurrences, retire schedules, then the
 * medication. Its first four calls match MedicationEditWriter's.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

interface MedicationRetirementWriter {
    suspend fun schedules(medicationId: String): List<ScheduleEntity>

    suspend fun occurrences(scheduleIds: List<String>): List<DoseOccurrenceEntity>

    suspend fun deleteEvents(occurrenceIds: List<String>)

    suspend fun deleteOccurrences(occurrenceIds: List<String>)

    suspend fun retireSchedules(medicationId: String)

    suspend fun retireMedication(medication: MedicationEntity)
}
