package com.caldatia.app.domain.medication

import com.caldatia.app.domain.supply.SupplyUnit
import java.time.LocalDate

/**
 * startDate has no default, so every draft must be given one. Counts and amounts stay as raw
 * strings so partly typed input can be held.
 */
data class AddMedicationDraft(
    val name: String = "",
    val dosage: String = "",
    val times: List<ReminderTime> = emptyList(),
    val repeat: RepeatOption = RepeatOption.EVERY_DAY,
    val weekdayMask: Int = 0,
    val intervalDays: String = "2",
    val selectedDates: List<LocalDate> = emptyList(),
    val startDate: LocalDate,
    val end: EndOption = EndOption.NO_END,
    val afterDays: String = "7",
    val endDate: LocalDate? = null,
    val fieldError: String? = null,
    /** Retained start date snapshot; `null` by default. */
    val retainedStartDate: LocalDate? = null,
    /** Supply tracking. Off by default. */
    val trackSupply: Boolean = false,
    val supplyQuantity: String = "",
    val supplyUnit: SupplyUnit = SupplyUnit.TABLET,
    val amountPerDose: String = "1",
    val lowSupplyAlert: String = "5",
    /** Whether supply tracking was explicitly enabled; `false` by default. */
    val supplyTrackingWasEnabled: Boolean = false,
)
