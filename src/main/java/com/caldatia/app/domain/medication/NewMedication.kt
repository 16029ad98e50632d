/*
 * One medication with its schedules and dates; the save requires matching medication and schedule
 * ids.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

data class NewMedication(
    val medication: MedicationEntity,
    val schedules: List<ScheduleEntity>,
    val selectedDates: List<ScheduleDateEntity>,
)
