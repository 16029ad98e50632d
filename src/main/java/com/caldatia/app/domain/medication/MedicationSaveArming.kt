package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

/**
 * minBy keeps the first of equal times per schedule, and an empty list gives an empty list.
 */
object MedicationSaveArming {
    /**
     * Keeps only the soonest occurrence of each schedule, ordered by scheduled time.
     */
    fun soonestPerSchedule(occurrences: List<DoseOccurrenceEntity>): List<DoseOccurrenceEntity> =
        occurrences
            .groupBy { it.scheduleId }
            .map { (_, scheduleOccurrences) -> scheduleOccurrences.minBy { it.scheduledAtEpochMillis } }
            .sortedBy { it.scheduledAtEpochMillis }
}
