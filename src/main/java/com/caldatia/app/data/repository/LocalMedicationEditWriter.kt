/*
 * Gives MedicationEdit.apply its reads and writes by passing each call to the reminder DAO, the
 * medication DAO or the repository's replenishment. The list-taking read and deletes return early
 * on an empty list, so the DAO is never called with an empty id list. No transaction is opened
 * here; replenish runs inside the one already active around the edit, so its occurrences are
 * written together with the other changes.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.medication.MedicationEditWriter

// Adapts the local repository's DAOs to the persistence surface of
// MedicationEdit.apply; replenish delegates to the repository's replenishment
// within the current transaction.
internal class LocalMedicationEditWriter(
    private val repository: LocalMedicationRepository,
) : MedicationEditWriter {

    override suspend fun schedules(medicationId: String): List<ScheduleEntity> =
        repository.database.reminderDao().schedulesForMedication(medicationId)

    override suspend fun occurrences(scheduleIds: List<String>): List<DoseOccurrenceEntity> {
        // A medication with no schedules gives an empty id list, and this returns no occurrences
        // without running a query.
        if (scheduleIds.isEmpty()) return emptyList()
        return repository.database.reminderDao().occurrencesForSchedules(scheduleIds)
    }

    override suspend fun deleteEvents(occurrenceIds: List<String>) {
        // With no occurrence ids there is nothing to delete, so the DAO call is skipped entirely.
        if (occurrenceIds.isNotEmpty()) {
            repository.database.reminderDao().deleteEventsForOccurrences(occurrenceIds)
        }
    }

    override suspend fun deleteOccurrences(occurrenceIds: List<String>) {
        if (occurrenceIds.isNotEmpty()) {
            repository.database.reminderDao().deleteOccurrences(occurrenceIds)
        }
    }

    override suspend fun deleteDates(scheduleId: String) {
        repository.database.reminderDao().deleteScheduleDates(scheduleId)
    }

    override suspend fun upsertMedication(medication: MedicationEntity) {
        repository.database.medicationDao().upsert(medication)
    }

    override suspend fun upsertSchedule(schedule: ScheduleEntity) {
        repository.database.reminderDao().upsertSchedule(schedule)
    }

    override suspend fun retireSchedule(scheduleId: String) {
        repository.database.reminderDao().retireSchedule(scheduleId)
    }

    override suspend fun insertDates(dates: List<ScheduleDateEntity>) {
        repository.database.reminderDao().insertScheduleDates(dates)
    }

    /**
     * Returns the occurrences the repository's replenishment produces for this schedule, with no
     * filtering here, so the edit gets exactly what was generated.
     */
    override suspend fun replenish(
        scheduleId: String,
        nowEpochMillis: Long,
        profileId: String,
    ): List<DoseOccurrenceEntity> =
        repository.replenishment.replenishInCurrentTransaction(scheduleId, nowEpochMillis, profileId)
}
