/*
 * Edits an add-medication form draft through immutable updates, checks it, and turns it into
 * database entities. Each edit returns a copy of the draft and either sets `fieldError` to a
 * message or clears it. Edits that change the start or end pass through `trimDates`, which drops
 * selected dates outside the start to inclusive-end range. `validate` returns the first failing
 * message, or null when the draft is complete. `toPlan` requires a passing draft and one schedule
 * id per reminder time, then builds the medication, one schedule per time and, for selected-dates
 * repeats, per-schedule date rows.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.supply.SupplyQuantity
import java.time.LocalDate
import java.time.ZoneId

object AddMedicationDrafts {
    fun initial(
        today: LocalDate,
    ): AddMedicationDraft = AddMedicationDraft(startDate = today)

    /**
     * Rejects times that are not clock times, and times whose minutesOfDay match an existing
     * entry; either way the list is left unchanged and the error is set. Otherwise it appends the
     * time and re-sorts, so the times stay sorted with at most one per minute.
     */
    fun addTime(
        draft: AddMedicationDraft,
        time: ReminderTime,
    ): AddMedicationDraft {
        if (!time.isClockTime()) {
            return draft.copy(fieldError = AddMedicationMessages.TIME)
        }
        if (draft.times.any { sameClock(it, time) }) {
            return draft.copy(fieldError = AddMedicationMessages.DUPLICATE_TIME)
        }
        return draft.copy(
            times = (draft.times + time).sorted(),
            fieldError = null,
        )
    }

    fun replaceTime(
        draft: AddMedicationDraft,
        index: Int,
        time: ReminderTime,
    ): AddMedicationDraft {
        // An out-of-range index is reported as a TIME error rather than thrown.
        if (index !in draft.times.indices || !time.isClockTime()) {
            return draft.copy(fieldError = AddMedicationMessages.TIME)
        }
        // The duplicate check runs against the list without the replaced entry, so a time can be
        // replaced by its own clock value: [08:00, 12:00] with index 0 set to 08:00 leaves
        // remaining [12:00], finds no clash and gives [08:00, 12:00].
        val remaining = draft.times.filterIndexed { itemIndex, _ -> itemIndex != index }
        if (remaining.any { sameClock(it, time) }) {
            return draft.copy(fieldError = AddMedicationMessages.DUPLICATE_TIME)
        }
        return draft.copy(times = (remaining + time).sorted(), fieldError = null)
    }

    fun removeTime(
        draft: AddMedicationDraft,
        index: Int,
    ): AddMedicationDraft {
        // A bad index returns the draft untouched, including any error it already holds.
        if (index !in draft.times.indices) return draft
        return draft.copy(
            times = draft.times.filterIndexed { itemIndex, _ -> itemIndex != index },
            fieldError = null,
        )
    }

    fun toggleWeekday(
        draft: AddMedicationDraft,
        bit: Int,
    ): AddMedicationDraft {
        // The infix `and` binds tighter than `!=`, so this tests (mask and bit) != 0. With mask
        // 0b0101 and bit 0b0100 the bit is set, so it is cleared to 0b0001; toggling again sets it
        // back.
        val next = if (draft.weekdayMask and bit != 0) {
            draft.weekdayMask and bit.inv()
        } else {
            draft.weekdayMask or bit
        }
        return draft.copy(weekdayMask = next, fieldError = null)
    }

    fun addSelectedDate(
        draft: AddMedicationDraft,
        date: LocalDate,
        today: LocalDate,
    ): AddMedicationDraft {
        val error = selectedDateError(draft, date, today)
        if (error != null) return draft.copy(fieldError = error)
        // A date already in the list clears the error without adding a duplicate.
        if (date in draft.selectedDates) return draft.copy(fieldError = null)
        return draft.copy(
            selectedDates = (draft.selectedDates + date).sorted(),
            fieldError = null,
        )
    }

    fun removeSelectedDate(
        draft: AddMedicationDraft,
        date: LocalDate,
    ): AddMedicationDraft = draft.copy(
        selectedDates = draft.selectedDates.filterNot { it == date },
        fieldError = null,
    )

    fun setStart(
        draft: AddMedicationDraft,
        start: LocalDate,
        today: LocalDate,
    ): AddMedicationDraft {
        if (start.isBefore(today)) {
            return draft.copy(fieldError = AddMedicationMessages.PAST_DATE)
        }
        // An ON_DATE end earlier than the new start is dropped here instead of being rejected. The
        // start is also marked as changed by clearing retainedStartDate, which ends validate's
        // exemption for a past start.
        val endWasCleared = draft.end == EndOption.ON_DATE &&
            draft.endDate?.isBefore(start) == true
        val next = draft.copy(
            startDate = start,
            endDate = if (endWasCleared) null else draft.endDate,
            fieldError = null,
            retainedStartDate = null,
        )
        // A cleared end takes priority over the DATES_REMOVED notice, because trimDates prefers an
        // explicit notice.
        return trimDates(
            draft = next,
            notice = if (endWasCleared) {
                AddMedicationMessages.END_CLEARED
            } else {
                null
            },
        )
    }

    fun setEnd(
        draft: AddMedicationDraft,
        end: EndOption,
    ): AddMedicationDraft = trimDates(draft.copy(end = end, fieldError = null))

    /**
     * The raw text is stored as typed. If it does not give a positive count, inclusiveEnd is null,
     * so trimDates then applies no upper bound.
     */
    fun setAfterDays(
        draft: AddMedicationDraft,
        raw: String,
    ): AddMedicationDraft = trimDates(draft.copy(afterDays = raw, fieldError = null))

    fun setEndDate(
        draft: AddMedicationDraft,
        date: LocalDate,
        today: LocalDate,
    ): AddMedicationDraft {
        if (date.isBefore(today)) {
            return draft.copy(fieldError = AddMedicationMessages.PAST_DATE)
        }
        if (date.isBefore(draft.startDate)) {
            return draft.copy(
                fieldError = AddMedicationMessages.END_BEFORE_START,
            )
        }
        // Picking an end date also switches the end option to ON_DATE.
        return trimDates(draft.copy(end = EndOption.ON_DATE, endDate = date, fieldError = null))
    }

    /**
     * Checks run in a fixed order (name, times, start, repeat data, end, supply), and only the
     * first failure is returned.
     */
    fun validate(
        draft: AddMedicationDraft,
        today: LocalDate,
    ): String? {
        if (draft.name.isBlank()) return AddMedicationMessages.NAME
        if (draft.times.isEmpty()) return AddMedicationMessages.TIME
        if (draft.times.any { !it.isClockTime() }) return AddMedicationMessages.TIME
        if (draft.times.distinctBy { it.minutesOfDay }.size != draft.times.size) {
            return AddMedicationMessages.DUPLICATE_TIME
        }
        // A past start is accepted only when it still equals retainedStartDate, the start the
        // draft kept unchanged.
        val isExistingStart = draft.retainedStartDate != null &&
            draft.startDate == draft.retainedStartDate
        if (draft.startDate.isBefore(today) && !isExistingStart) {
            return AddMedicationMessages.PAST_DATE
        }
        when (draft.repeat) {
            RepeatOption.EVERY_DAY -> Unit
            RepeatOption.SPECIFIC_DAYS -> {
                if (draft.weekdayMask == 0) return AddMedicationMessages.WEEKDAY
            }
            RepeatOption.EVERY_X_DAYS -> {
                if (positiveDayCount(draft.intervalDays) == null) {
                    return AddMedicationMessages.INTERVAL
                }
            }
            RepeatOption.SELECTED_DATES -> {
                if (draft.selectedDates.isEmpty()) return AddMedicationMessages.DATES
                // Every selected date is checked again against today, start and end, because
                // stored dates can become past or fall out of range after later edits.
                draft.selectedDates.forEach { date ->
                    val error = selectedDateError(draft, date, today)
                    if (error != null) return error
                }
            }
        }
        endError(draft)?.let { return it }
        if (!draft.trackSupply) return null
        // A quantity has to parse only when supply tracking was not already on before this edit.
        if (!draft.supplyTrackingWasEnabled && SupplyQuantity.parse(draft.supplyQuantity) == null) {
            return AddMedicationMessages.SUPPLY_QUANTITY
        }
        // An amount that does not parse counts as 0, so it fails just like a zero or negative
        // amount.
        if ((SupplyQuantity.parse(draft.amountPerDose) ?: 0L) <= 0L) {
            return AddMedicationMessages.SUPPLY_AMOUNT
        }
        if (SupplyQuantity.parse(draft.lowSupplyAlert) == null) {
            return AddMedicationMessages.SUPPLY_THRESHOLD
        }
        return null
    }

    /**
     * AFTER_DAYS counts the start as day 1, so a count of 3 ends on start plus 2 days. runCatching
     * turns a LocalDate overflow into null, which means no end.
     */
    fun inclusiveEnd(draft: AddMedicationDraft): LocalDate? = when (draft.end) {
        EndOption.NO_END -> null
        EndOption.AFTER_DAYS -> positiveDayCount(draft.afterDays)?.let { days ->
            runCatching { draft.startDate.plusDays(days.toLong() - 1L) }.getOrNull()
        }
        EndOption.ON_DATE -> draft.endDate
    }

    private fun trimDates(
        draft: AddMedicationDraft,
        notice: String? = null,
    ): AddMedicationDraft {
        val end = inclusiveEnd(draft)
        // Keeps dates in the closed range from start to end, with no upper bound when end is null.
        val kept = draft.selectedDates.filter { date ->
            !date.isBefore(draft.startDate) &&
                (end == null || !date.isAfter(end))
        }
        return draft.copy(
            selectedDates = kept,
            fieldError = notice ?: if (kept.size < draft.selectedDates.size) {
                AddMedicationMessages.DATES_REMOVED
            } else {
                null
            },
        )
    }

    private fun selectedDateError(
        draft: AddMedicationDraft,
        date: LocalDate,
        today: LocalDate,
    ): String? {
        // The order decides which message wins: past, then before start, then after end.
        if (date.isBefore(today)) return AddMedicationMessages.PAST_DATE
        if (date.isBefore(draft.startDate)) {
            return AddMedicationMessages.DATE_BEFORE_START
        }
        inclusiveEnd(draft)?.let { end ->
            if (date.isAfter(end)) return AddMedicationMessages.DATE_AFTER_END
        }
        return null
    }

    private fun endError(draft: AddMedicationDraft): String? = when (draft.end) {
        EndOption.NO_END -> null
        EndOption.AFTER_DAYS ->
            if (positiveDayCount(draft.afterDays) == null) {
                AddMedicationMessages.AFTER_DAYS
            } else {
                null
            }
        EndOption.ON_DATE -> {
            val end = draft.endDate
            when {
                end == null -> AddMedicationMessages.END_DATE
                end.isBefore(draft.startDate) ->
                    AddMedicationMessages.END_BEFORE_START
                else -> null
            }
        }
    }

    fun toPlan(
        draft: AddMedicationDraft,
        profileId: String,
        nowEpochMillis: Long,
        zone: ZoneId,
        medicationId: String,
        scheduleIds: List<String>,
        today: LocalDate,
        subjectId: String? = null,
    ): NewMedication {
        // Times are sorted again so that scheduleIds[i] pairs with the i-th earliest time; callers
        // must supply ids in that order.
        val orderedTimes = draft.times.sorted()
        require(scheduleIds.size == orderedTimes.size) {
            "Schedule ids must match reminder times"
        }
        // `require` throws IllegalArgumentException, so callers must call validate first and show
        // its message.
        require(validate(draft, today) == null) { "Medication form is incomplete" }
        val medication = MedicationEntity(
            id = medicationId,
            profileId = profileId,
            name = draft.name.trim(),
            dosage = draft.dosage.trim().ifEmpty { null },
            instructions = null,
            isActive = true,
            createdAtEpochMillis = nowEpochMillis,
            updatedAtEpochMillis = nowEpochMillis,
            subjectId = subjectId,
        )
        val recurrence = recurrenceType(draft.repeat)
        // Interval, after-days count and end date are each kept only for the option that uses
        // them, and are null otherwise.
        val interval = positiveDayCount(draft.intervalDays)
            .takeIf { draft.repeat == RepeatOption.EVERY_X_DAYS }
        val mask = weekdayMask(draft)
        val endMode = endMode(draft.end)
        val afterDays = positiveDayCount(draft.afterDays)
            .takeIf { draft.end == EndOption.AFTER_DAYS }
        val endDate = draft.endDate.takeIf { draft.end == EndOption.ON_DATE }
        val schedules = orderedTimes.mapIndexed { index, time ->
            ScheduleEntity(
                id = scheduleIds[index],
                medicationId = medicationId,
                localHour = time.hour,
                localMinute = time.minute,
                daysOfWeekMask = mask,
                timezoneId = zone.id,
                isActive = true,
                recurrenceType = recurrence,
                intervalDays = interval,
                startLocalDate = draft.startDate.toString(),
                endMode = endMode,
                endAfterDays = afterDays,
                endLocalDate = endDate?.toString(),
            )
        }
        // Each schedule gets one row per distinct selected date, so two times and three dates give
        // six rows.
        val scheduleDates =
            if (draft.repeat == RepeatOption.SELECTED_DATES) {
                val selectedDates =
                    draft.selectedDates.distinct().sorted().map { it.toString() }
                schedules.flatMap { schedule ->
                    selectedDates.map { date ->
                        ScheduleDateEntity(
                            scheduleId = schedule.id,
                            localDate = date,
                        )
                    }
                }
            } else {
                emptyList()
            }
        return NewMedication(
            medication = medication,
            schedules = schedules,
            selectedDates = scheduleDates,
        )
    }

    /**
     * EVERY_DAY and SPECIFIC_DAYS share WEEKLY_MASK; only the mask from weekdayMask tells them
     * apart.
     */
    private fun recurrenceType(repeat: RepeatOption): String = when (repeat) {
        RepeatOption.EVERY_DAY,
        RepeatOption.SPECIFIC_DAYS,
        -> "WEEKLY_MASK"
        RepeatOption.EVERY_X_DAYS -> "EVERY_N_DAYS"
        RepeatOption.SELECTED_DATES -> "SELECTED_DATES"
    }

    private fun endMode(end: EndOption): String = when (end) {
        EndOption.NO_END -> "NONE"
        EndOption.AFTER_DAYS -> "AFTER_DAYS"
        EndOption.ON_DATE -> "ON_DATE"
    }

    // Only specific-day schedules keep the user's mask; every other repeat covers all seven days.
    private fun weekdayMask(draft: AddMedicationDraft): Int = when (draft.repeat) {
        // 127 is 0b1111111, the seven low bits set.
        RepeatOption.EVERY_DAY,
        RepeatOption.EVERY_X_DAYS,
        RepeatOption.SELECTED_DATES,
        -> 127
        RepeatOption.SPECIFIC_DAYS -> draft.weekdayMask
    }

    /**
     * Times compare equal by minutesOfDay alone, so no other field of ReminderTime affects
     * duplicate detection.
     */
    private fun sameClock(a: ReminderTime, b: ReminderTime): Boolean =
        a.minutesOfDay == b.minutesOfDay
}
