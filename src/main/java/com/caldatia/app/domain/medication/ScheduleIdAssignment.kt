/*
 * Holds two separate lists of string ids, named active and retired.
 */
package com.caldatia.app.domain.medication

data class ScheduleIdAssignment(
    val activeIds: List<String>,
    val retiredIds: List<String>,
)
