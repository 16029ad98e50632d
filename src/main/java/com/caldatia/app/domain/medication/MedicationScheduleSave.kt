/*
 * Checks a new medication plan, writes it through a MedicationScheduleWriter, then collects each
 * schedule's generated occurrences into one returned list. All checks run before the first write,
 * so a plan that fails any check writes nothing. Writes go in dependency order: medication,
 * schedules, then dates.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

object MedicationScheduleSave {
    suspend fun save(
        plan: NewMedication,
        nowEpochMillis: Long,
        writer: MedicationScheduleWriter,
    ): List<DoseOccurrenceEntity> {
        check(plan.schedules.isNotEmpty()) { "No reminder time" }
        val scheduleIds = plan.schedules.map { it.id }.toSet()
        check(plan.schedules.all { it.medicationId == plan.medication.id }) {
            "Schedule does not match medication"
        }
        check(plan.selectedDates.all { it.scheduleId in scheduleIds }) {
            "Selected dates do not match schedules"
        }
        // A schedule whose recurrenceType equals the SELECTED_DATES name needs at least one
        // matching date, while other schedules may have none.
        check(plan.schedules
            .filter { it.recurrenceType == RepeatOption.SELECTED_DATES.name }
            .all { schedule -> plan.selectedDates.any { it.scheduleId == schedule.id } }) {
            "Missing selected dates"
        }

        writer.upsertMedication(plan.medication)
        plan.schedules.forEach { writer.upsertSchedule(it) }
        if (plan.selectedDates.isNotEmpty()) writer.insertDates(plan.selectedDates)
        // Replenish runs after the writes above, so a schedule producing no occurrence throws with
        // the earlier rows already written.
        return plan.schedules.flatMap {
            writer.replenish(it.id, nowEpochMillis, plan.medication.profileId).also { generated ->
                check(generated.isNotEmpty()) { "No future occurrence" }
            }
        }
    }
}
