/*
 * Gathers a medication with its schedules, its selected date strings and an optional supply record
 * that defaults to null.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

data class EditableMedication(
    val medication: MedicationEntity,
    val schedules: List<ScheduleEntity>,
    val selectedDates: List<String>,
    val supply: MedicationSupplyEntity? = null,
)
