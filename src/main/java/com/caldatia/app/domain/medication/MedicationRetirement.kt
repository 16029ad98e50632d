/*
 * Retires a medication for one profile by deleting the occurrences that
 * MedicationEditBoundary.isReplaceableFuture accepts, with their events, then marking its
 * schedules and the medication inactive through the writer. The removed occurrences are returned
 * to the caller.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

object MedicationRetirement {
    const val UNAVAILABLE = "This medication is no longer available."
    const val FAILED = "Could not delete medication. Try again."

    suspend fun apply(
        medication: MedicationEntity,
        profileId: String,
        nowEpochMillis: Long,
        writer: MedicationRetirementWriter,
    ): MedicationRetirementResult {
        // A profile mismatch throws IllegalStateException with UNAVAILABLE as its message.
        check(medication.profileId == profileId) { UNAVAILABLE }
        // An already inactive medication returns early, so a repeat call writes nothing.
        if (!medication.isActive) {
            return MedicationRetirementResult(emptyList(), alreadyRetired = true)
        }
        val schedules = writer.schedules(medication.id)
        val occurrences = writer.occurrences(schedules.map(ScheduleEntity::id))
        val removed = occurrences.filter {
            MedicationEditBoundary.isReplaceableFuture(it, nowEpochMillis)
        }
        // Both deletes are skipped when nothing qualifies; events are deleted before their
        // occurrences.
        if (removed.isNotEmpty()) {
            writer.deleteEvents(removed.map(DoseOccurrenceEntity::id))
            writer.deleteOccurrences(removed.map(DoseOccurrenceEntity::id))
        }
        // Schedules are retired before the medication, stamped with nowEpochMillis as its update time.
        writer.retireSchedules(medication.id)
        writer.retireMedication(
            medication.copy(isActive = false, updatedAtEpochMillis = nowEpochMillis),
        )
        return MedicationRetirementResult(removed, alreadyRetired = false)
    }
}
