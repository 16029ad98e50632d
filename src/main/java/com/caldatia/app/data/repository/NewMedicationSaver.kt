/*
 * Validates the requested subject, then hands the plan to MedicationScheduleSave. It does this
 * through a writer that routes each write to the repository's DAOs or its replenishment step. It
 * then applies the optional supply draft and returns the doses produced by the save. The subject
 * check runs before any write, so a rejected subject leaves the database untouched.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.family.AddMedicationSubject
import com.caldatia.app.domain.medication.AddMedicationDraft
import com.caldatia.app.domain.medication.MedicationScheduleSave
import com.caldatia.app.domain.medication.MedicationScheduleWriter
import com.caldatia.app.domain.medication.NewMedication

/**
 * Saves a brand-new medication with its schedule, dates and replenished
 * doses, then applies the supply draft. Fails when the requested subject is
 * no longer valid for the profile.
 */
internal class NewMedicationSaver(
    private val plan: NewMedication,
    private val repository: LocalMedicationRepository,
    private val nowEpochMillis: Long,
    private val supplyDraft: AddMedicationDraft?,
) {
    suspend operator fun invoke(): List<DoseOccurrenceEntity> {
        val requestedSubjectId = plan.medication.subjectId
        // A null or blank subject id skips the database lookup and leaves subject null; whether
        // that is acceptable is decided by stillValid, not here.
        val subject = if (requestedSubjectId.isNullOrBlank()) {
            null
        } else {
            repository.database.medicationSubjectDao().getForOwner(
                requestedSubjectId,
                plan.medication.profileId,
            )
        }
        // A null id is passed as an empty string. On failure, check throws IllegalStateException
        // carrying the message below.
        check(
            AddMedicationSubject.stillValid(
                subject,
                plan.medication.profileId,
                requestedSubjectId ?: "",
            ),
        ) {
            "This person is no longer available."
        }
        // The writer only adapts DAO calls to the interface; which writes happen, and in what
        // order, is up to MedicationScheduleSave.save.
        val writer = object : MedicationScheduleWriter {
            override suspend fun upsertMedication(medication: MedicationEntity) {
                repository.database.medicationDao().upsert(medication)
            }
            override suspend fun upsertSchedule(schedule: ScheduleEntity) {
                repository.database.reminderDao().upsertSchedule(schedule)
            }
            override suspend fun insertDates(dates: List<ScheduleDateEntity>) {
                repository.database.reminderDao().insertScheduleDates(dates)
            }
            override suspend fun replenish(
                scheduleId: String,
                nowEpochMillis: Long,
                profileId: String,
            ): List<DoseOccurrenceEntity> = repository.replenishment.replenishInCurrentTransaction(
                scheduleId,
                nowEpochMillis,
                profileId,
            )
        }
        // The supply draft is applied only after the save returns, so a failure inside the save
        // leaves supply untouched.
        val doses = MedicationScheduleSave.save(plan, nowEpochMillis, writer)
        // supplyDraft may be null and is passed on as is.
        repository.applySupply(
            plan.medication.id,
            plan.medication.profileId,
            supplyDraft,
            nowEpochMillis,
        )
        // The returned doses come from the save step, not from applySupply.
        return doses
    }
}
