/*
 * Hour and minute compared by minutes since midnight, so 8:30 (510) sorts before 9:05 (545).
 */
package com.caldatia.app.domain.medication

data class ReminderTime(val hour: Int, val minute: Int) : Comparable<ReminderTime> {
    fun isClockTime(): Boolean = hour in 0..23 && minute in 0..59
    val minutesOfDay: Int = hour * 60 + minute

    override fun compareTo(other: ReminderTime): Int = minutesOfDay.compareTo(other.minutesOfDay)
}
