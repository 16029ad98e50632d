/*
 * Overwrites a schedules row from a ScheduleEntity. createQuery supplies an UPDATE of all thirteen
 * columns keyed by id, and bind fills fourteen placeholders, converting values the same way the
 * insert adapter does. Since every column is rewritten, a null in any of the four nullable fields
 * clears that stored value. An id with no matching row updates nothing.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.ScheduleEntity

internal class ScheduleUpdateAdapter : EntityDeleteOrUpdateAdapter<ScheduleEntity>() {
    protected override fun createQuery(): String {
        return "UPDATE `schedules` SET `id` = ?,`medicationId` = ?,`localHour` = ?,`localMinute` = ?,`daysOfWeekMask` = ?,`timezoneId` = ?,`isActive` = ?,`recurrenceType` = ?,`intervalDays` = ?,`startLocalDate` = ?,`endMode` = ?,`endAfterDays` = ?,`endLocalDate` = ? WHERE `id` = ?"
    }

    protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.medicationId)
        // The hour and minute Ints are widened to Long, so 9 and 30 bind as 9 and 30.
        statement.bindLong(3, entity.localHour.toLong())
        statement.bindLong(4, entity.localMinute.toLong())
        statement.bindLong(5, entity.daysOfWeekMask.toLong())
        statement.bindText(6, entity.timezoneId)
        // isActive maps to 1 or 0, so a false value writes 0.
        statement.bindLong(7, if (entity.isActive) 1L else 0L)
        statement.bindText(8, entity.recurrenceType)
        val intervalDays = entity.intervalDays
        if (intervalDays == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, intervalDays.toLong())
        }
        val startLocalDate = entity.startLocalDate
        if (startLocalDate == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, startLocalDate)
        }
        statement.bindText(11, entity.endMode)
        val endAfterDays = entity.endAfterDays
        if (endAfterDays == null) {
            statement.bindNull(12)
        } else {
            statement.bindLong(12, endAfterDays.toLong())
        }
        val endLocalDate = entity.endLocalDate
        if (endLocalDate == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, endLocalDate)
        }
        // Placeholder 14 is the WHERE key, and slot 1 writes the same id back, so the key stays
        // unchanged.
        statement.bindText(14, entity.id)
    }
}
