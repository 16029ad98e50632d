package com.caldatia.app.domain.scheduling

import java.time.DayOfWeek

/** Weekday bits of ScheduleEntity.daysOfWeekMask: one bit per weekday, Monday (1) to Sunday (64). */
object ScheduleDays {
    fun includes(mask: Int, day: DayOfWeek): Boolean = mask and (1 shl (day.value - 1)) != 0
}
