/*
 * Tops up a schedule's future dose occurrences toward 30 by calling OccurrenceGenerator repeatedly
 * from an advancing cursor, skipping instants that already exist. allows decides whether a
 * schedule and medication pair may be planned at all. countsAsFutureStock decides which existing
 * rows count toward the target. plan returns only the new rows; the caller persists them.
 */
package com.caldatia.app.domain.scheduling

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

object OccurrenceStockPlan {
    const val TARGET_FUTURE_OCCURRENCES = 30

    /**
     * Only PENDING or SNOOZED rows strictly after now count. Past rows and rows in any other state
     * do not.
     */
    fun countsAsFutureStock(occurrence: DoseOccurrenceEntity, nowEpochMillis: Long): Boolean =
        occurrence.lifecycleState in listOf("PENDING", "SNOOZED") &&
            occurrence.scheduledAtEpochMillis > nowEpochMillis

    /**
     * A null requiredProfileId skips the profile match; every other condition must hold.
     */
    fun allows(
        medication: MedicationEntity?,
        schedule: ScheduleEntity,
        requiredProfileId: String?,
    ): Boolean =
        schedule.isActive &&
            medication != null &&
            medication.isActive &&
            medication.id == schedule.medicationId &&
            (requiredProfileId == null || medication.profileId == requiredProfileId)

    fun plan(
        schedule: ScheduleEntity,
        medication: MedicationEntity,
        existing: List<DoseOccurrenceEntity>,
        selectedLocalDates: List<String>,
        nowEpochMillis: Long,
    ): List<DoseOccurrenceEntity> {
        val countedSlots = existing
            .count { countsAsFutureStock(it, nowEpochMillis) }
        // For example, 22 counted rows mean needed is 8. A count of 30 or more returns an empty
        // list.
        val needed = TARGET_FUTURE_OCCURRENCES - countedSlots
        if (needed <= 0) return emptyList()
        val existingInstants = existing
            .map(DoseOccurrenceEntity::scheduledAtEpochMillis)
            .toHashSet()
        // Generation resumes after the latest existing instant, even one in an uncounted state, as
        // long as it is in the future; otherwise it starts from now.
        var cursor = existing
            .maxOfOrNull { it.scheduledAtEpochMillis }
            ?.takeIf { it > nowEpochMillis }
            ?: nowEpochMillis
        val result = mutableListOf<DoseOccurrenceEntity>()
        // At most 8 generation rounds; stops early once the cursor no longer advances.
        repeat(8) {
            if (result.size >= needed) return result
            // A generator failure becomes an empty batch, which ends planning with whatever has
            // been collected so far.
            val batch = try {
                OccurrenceGenerator.generate(
                    schedule = schedule,
                    medicationId = medication.id,
                    profileId = medication.profileId,
                    fromEpochMillis = cursor,
                    medicationDisplayName = medication.name,
                    medicationDosageText = medication.dosage,
                    selectedLocalDates = selectedLocalDates,
                    count = needed - result.size,
                )
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
            if (batch.isEmpty()) return result
            val maximum = batch.maxBy { it.scheduledAtEpochMillis }.scheduledAtEpochMillis
            // This drops past instants and duplicates of existing or already-planned ones. Adding
            // the fresh ones to the set keeps later rounds from repeating them.
            val fresh = batch.filter {
                it.scheduledAtEpochMillis > nowEpochMillis && !existingInstants.contains(it.scheduledAtEpochMillis)
            }
            if (fresh.isNotEmpty()) {
                result += fresh
                fresh.forEach { existingInstants.add(it.scheduledAtEpochMillis) }
                cursor = fresh.maxOf { it.scheduledAtEpochMillis }
            } else if (maximum > cursor) {
                cursor = maximum
            } else {
                return result
            }
        }
        return result
    }
}
