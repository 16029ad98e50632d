/*
 * Bundles medication, dose occurrence and schedule lists into one data class value, so they are
 * compared and copied together.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

data class MedicationDashboardSnapshot(
    val medications: List<MedicationEntity>,
    val occurrences: List<DoseOccurrenceEntity>,
    val schedules: List<ScheduleEntity>,
)
