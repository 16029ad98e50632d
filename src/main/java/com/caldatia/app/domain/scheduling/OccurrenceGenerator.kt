/*
 * Turns the trigger instants that RecurrenceDates computes for a schedule into new PENDING
 * DoseOccurrenceEntity rows. Each row gets a random UUID and a copy of the medication's display
 * name and dosage text, plus the schedule's resolved zone id as its originalTimezoneId.
 */
package com.caldatia.app.domain.scheduling

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.ScheduleEntity

import java.time.ZoneId
import java.util.UUID

object OccurrenceGenerator {
    fun generate(
        schedule: ScheduleEntity,
        medicationId: String,
        profileId: String,
        fromEpochMillis: Long,
        medicationDisplayName: String,
        medicationDosageText: String?,
        selectedLocalDates: List<String> = emptyList(),
        count: Int = 30,
    ): List<DoseOccurrenceEntity> {
        // A non-positive count throws IllegalArgumentException. OccurrenceStockPlan catches that
        // exception and treats it as an empty batch.
        require(count > 0)
        // The zone resolved here is used only for its id, which is stamped on every generated
        // occurrence.
        val zone = ZoneId.of(schedule.timezoneId)
        return RecurrenceDates
            .triggerInstants(
                schedule,
                selectedLocalDates,
                fromEpochMillis,
                count,
            )
            .map { instant ->
                DoseOccurrenceEntity(
                    id = UUID.randomUUID().toString(),
                    scheduleId = schedule.id,
                    medicationId = medicationId,
                    profileId = profileId,
                    scheduledAtEpochMillis = instant,
                    originalTimezoneId = zone.id,
                    lifecycleState = "PENDING",
                    medicationDisplayName = medicationDisplayName,
                    medicationDosageText = medicationDosageText,
                )
            }
    }
}
