/*
 * Builds the dashboard snapshot for one profile in two steps. SubjectSelection.resolve first picks
 * a subject from the list and the requested id. CareScope.snapshot then scopes the full
 * medication, occurrence and schedule lists using the profile id and that subject's id.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.family.CareScope
import com.caldatia.app.domain.family.SubjectSelection
import com.caldatia.app.domain.repository.MedicationDashboardSnapshot

internal class LocalMedicationCareBuilder(private val profileId: String) {
    fun snapshot(
        subjects: List<MedicationSubjectEntity>,
        selectedSubjectId: String?,
        allMedications: List<MedicationEntity>,
        allOccurrences: List<DoseOccurrenceEntity>,
        allSchedules: List<ScheduleEntity>,
    ): MedicationDashboardSnapshot {
        val selected = SubjectSelection.resolve(profileId, subjects, selectedSubjectId)
        // When resolve returns null, a null subject id is passed on rather than stopping the
        // build.
        return CareScope.snapshot(
            profileId,
            selected?.id,
            allMedications,
            allOccurrences,
            allSchedules,
        )
    }
}
