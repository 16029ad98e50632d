/*
 * Wraps the three lists into a MedicationDashboardSnapshot as given, with no filtering or sorting.
 * Unlike the care builder, it does no profile or subject scoping, so any scoping has to happen
 * before this call.
 */
package com.caldatia.app.data.repository

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.repository.MedicationDashboardSnapshot

internal class LocalMedicationDashboardBuilder {
    fun snapshot(
        medications: List<MedicationEntity>,
        todayOccurrences: List<DoseOccurrenceEntity>,
        schedules: List<ScheduleEntity>,
    ): MedicationDashboardSnapshot = MedicationDashboardSnapshot(
        medications,
        todayOccurrences,
        schedules,
    )
}
