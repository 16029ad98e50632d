/*
 * Splits a medication's schedule ids for an edit: active ones, ordered by local time then id, are
 * reused up to timeCount, extras are retired, and newId fills gaps.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.ScheduleEntity

object MedicationEditIds {
    fun assign(
        existing: List<ScheduleEntity>,
        timeCount: Int,
        newId: (Int) -> String,
    ): ScheduleIdAssignment {
        val active = existing
            .filter { it.isActive }
            .sortedWith(compareBy(ScheduleEntity::localHour, ScheduleEntity::localMinute, ScheduleEntity::id))
        val reused = active.take(timeCount).map { it.id }
        // Two active, three times: only newId(2) is called.
        val created = reused.size.until(timeCount).map(newId)
        return ScheduleIdAssignment(
            activeIds = reused + created,
            retiredIds = active.drop(timeCount).map { it.id },
        )
    }
}
