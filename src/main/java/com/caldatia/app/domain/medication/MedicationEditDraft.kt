/*
 * Rebuilds an editable AddMedicationDraft from stored medication, schedule and supply rows. The
 * earliest active schedule stands in for the whole medication. Its recurrence and end mode set the
 * draft's options, and every active schedule adds one reminder time. Values that are missing or
 * invalid fall back to fixed defaults, so the draft is always fully filled.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.supply.SupplyQuantity
import com.caldatia.app.domain.supply.SupplyUnit
import com.caldatia.app.domain.supply.SupplyUnits
import java.time.LocalDate

object MedicationEditDraft {
    fun from(
        medication: MedicationEntity,
        schedules: List<ScheduleEntity>,
        selectedDates: List<String>,
        today: LocalDate,
        supply: MedicationSupplyEntity? = null
    ): AddMedicationDraft {
        // The id is the last tiebreaker, so the same rows always pick the same representative.
        val active = schedules.filter(ScheduleEntity::isActive)
            .sortedWith(compareBy(ScheduleEntity::localHour, ScheduleEntity::localMinute, ScheduleEntity::id))
        val representative = active.firstOrNull()
        // A missing or unparseable start date becomes today.
        val start = representative?.startLocalDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: today
        // A weekly schedule with all seven days set (mask 127), or no active schedule at all, is
        // treated as EVERY_DAY.
        val repeat = when (representative?.recurrenceType) {
            "EVERY_N_DAYS" -> RepeatOption.EVERY_X_DAYS
            "SELECTED_DATES" -> RepeatOption.SELECTED_DATES
            else -> if (representative != null && representative.daysOfWeekMask != 127) {
                RepeatOption.SPECIFIC_DAYS
            } else {
                RepeatOption.EVERY_DAY
            }
        }
        val end = when (representative?.endMode) {
            "AFTER_DAYS" -> EndOption.AFTER_DAYS
            "ON_DATE" -> EndOption.ON_DATE
            else -> EndOption.NO_END
        }
        // Selected dates are kept only in SELECTED_DATES mode. Past dates, unparseable dates and
        // duplicates are dropped, and the rest are sorted.
        val dates = if (repeat == RepeatOption.SELECTED_DATES) {
            selectedDates.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
                .filterNot { it.isBefore(today) }
                .distinct()
                .sorted()
        } else {
            emptyList()
        }
        // Defaults are used when there is no usable value: interval "2", after-days "7", amount
        // per dose "1" and low-supply alert "5". retainedStartDate is set only when the start date
        // is before today. The weekday mask is 0 unless the mode is SPECIFIC_DAYS.
        return AddMedicationDraft(
            name = medication.name,
            dosage = medication.dosage.orEmpty(),
            times = active.map { ReminderTime(it.localHour, it.localMinute) },
            repeat = repeat,
            weekdayMask = representative?.takeIf { repeat == RepeatOption.SPECIFIC_DAYS }?.daysOfWeekMask ?: 0,
            intervalDays = representative?.intervalDays?.takeIf { it >= 1 }?.toString() ?: "2",
            selectedDates = dates,
            startDate = start,
            end = end,
            afterDays = representative?.endAfterDays?.takeIf { it >= 1 }?.toString() ?: "7",
            endDate = representative?.endLocalDate
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            retainedStartDate = start.takeIf { it.isBefore(today) },
            trackSupply = supply?.trackingEnabled == true,
            supplyUnit = supply?.let { SupplyUnits.parse(it.unit) } ?: SupplyUnit.TABLET,
            amountPerDose = supply?.let { SupplyQuantity.format(it.amountPerDoseScaled) } ?: "1",
            lowSupplyAlert = supply?.let {
                SupplyQuantity.format(it.lowSupplyThresholdScaled)
            } ?: "5",
            supplyTrackingWasEnabled = supply?.trackingEnabled == true
        )
    }
}
