/*
 * String values stored in ScheduleEntity.recurrenceType, whose column defaults to WEEKLY_MASK.
 */
package com.caldatia.app.data.local.entity

object ScheduleRecurrence {
    const val WEEKLY_MASK = "WEEKLY_MASK"
    const val EVERY_N_DAYS = "EVERY_N_DAYS"
    const val SELECTED_DATES = "SELECTED_DATES"
}
