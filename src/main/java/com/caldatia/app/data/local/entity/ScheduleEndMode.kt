/*
 * String values stored in ScheduleEntity.endMode, whose column defaults to NONE.
 */
package com.caldatia.app.data.local.entity

object ScheduleEndMode {
    const val NONE = "NONE"
    const val AFTER_DAYS = "AFTER_DAYS"
    const val ON_DATE = "ON_DATE"
}
