/*
 * Groups lists of dose occurrences, medications and medication subjects into one data class value
 * passed as a unit.
 */
package com.caldatia.app.domain.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity

data class DoseContext(
    val occurrences: List<DoseOccurrenceEntity>,
    val medications: List<MedicationEntity>,
    val subjects: List<MedicationSubjectEntity>,
)
