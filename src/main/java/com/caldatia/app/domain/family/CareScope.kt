/*
 * Narrows medications, dose occurrences and schedules to one owner and one subject for dashboards
 * and reports. snapshot and activeMedications return empty lists when the subject id is null or
 * blank, but the report functions have no such check. reportOccurrences takes ids the caller has
 * already chosen, such as those from reportMedications.
 */
package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.repository.MedicationDashboardSnapshot

object CareScope {
    fun snapshot(
        ownerUid: String,
        subjectId: String?,
        medications: List<MedicationEntity>,
        occurrences: List<DoseOccurrenceEntity>,
        schedules: List<ScheduleEntity>,
    ): MedicationDashboardSnapshot {
        val visibleMedications = medications.filter {
            it.profileId == ownerUid && it.subjectId == subjectId && !subjectId.isNullOrBlank()
        }
        val visibleMedicationIds = visibleMedications.map { it.id }.toSet()
        // Inactive medications stay in visibleMedicationIds, so their occurrences and schedules
        // stay in the snapshot while the medication list keeps only active ones. For example,
        // active A and inactive B give medications [A] and schedules for both.
        val activeMedications = visibleMedications.filter { it.isActive }
        return MedicationDashboardSnapshot(
            activeMedications,
            occurrences.filter {
                // Occurrences must match the owner as well as a visible medication id, while
                // schedules below are matched by medication id only.
                it.profileId == ownerUid && it.medicationId in visibleMedicationIds
            },
            schedules.filter { it.medicationId in visibleMedicationIds },
        )
    }

    fun activeMedications(ownerUid: String, subjectId: String?, medications: List<MedicationEntity>): List<MedicationEntity> =
        medications.filter {
            it.profileId == ownerUid && it.isActive && it.subjectId == subjectId && !subjectId.isNullOrBlank()
        }

    /**
     * Unlike activeMedications, this keeps inactive medications.
     */
    fun reportMedications(ownerUid: String, subjectId: String, medications: List<MedicationEntity>): List<MedicationEntity> =
        medications.filter { it.profileId == ownerUid && it.subjectId == subjectId }

    fun reportOccurrences(
        ownerUid: String,
        medicationIds: Set<String>,
        occurrences: List<DoseOccurrenceEntity>,
    ): List<DoseOccurrenceEntity> =
        occurrences.filter { it.profileId == ownerUid && it.medicationId in medicationIds }
}
