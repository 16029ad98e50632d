/*
 * Builds the time-of-day labels a report shows for one medication. It keeps that medication's
 * schedules whose active flag matches the medication's own, and requires them to share one
 * recurrence setup. It then formats each schedule through MedicationScheduleText.label in clock
 * order.
 */
package com.caldatia.app.domain.report

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.scheduling.MedicationScheduleText
import java.util.Locale

object ReportScheduleLines {
    fun forMedication(
        medication: MedicationEntity,
        schedules: List<ScheduleEntity>,
        locale: Locale,
    ): List<String> {
        // An active medication keeps only active rows, and an inactive one keeps only inactive
        // rows. For example, an inactive medication with one active and two inactive schedules
        // yields the two inactive ones.
        val relevant = schedules
            .filter { it.medicationId == medication.id }
            .let { rows -> if (medication.isActive) rows.filter { it.isActive } else rows.filterNot { it.isActive } }
        if (relevant.isEmpty()) return emptyList()
        // Lines are only produced when every schedule shares the same recurrence settings.
        val template = relevant.map { schedule ->
            listOf(
                schedule.recurrenceType,
                schedule.intervalDays?.toString().orEmpty(),
                schedule.startLocalDate.orEmpty(),
                schedule.endMode,
                schedule.endAfterDays?.toString().orEmpty(),
                schedule.endLocalDate.orEmpty(),
                schedule.daysOfWeekMask.toString(),
                schedule.timezoneId,
            )
        }
        // A difference in any of the eight fields gives more than one distinct list, so no lines
        // are returned at all rather than a partial set.
        if (template.distinct().size != 1) return emptyList()
        if (relevant.first().recurrenceType == "SELECTED_DATES" && relevant.size > 1) {
            val startDates = relevant.map { it.startLocalDate }
            if (startDates.distinct().size != 1) return emptyList()
        }
        // Sorting by hour, then minute, then id gives a fixed order, so 08:30 comes before 20:00.
        return relevant
            .sortedWith(compareBy({ it.localHour }, { it.localMinute }, { it.id }))
            .map { MedicationScheduleText.label(it, locale) }
    }
}
