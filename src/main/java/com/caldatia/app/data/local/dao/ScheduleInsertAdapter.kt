/*
 * Writes a ScheduleEntity as a new schedules row: createQuery supplies the thirteen-column INSERT,
 * and bind fills its placeholders by position for the Room base adapter to run. Int fields are
 * widened to Long, the Boolean becomes 1 or 0, and four nullable fields become SQL NULL when
 * absent. A plain INSERT keeps SQLite's ABORT default, so a constraint violation fails the insert.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.ScheduleEntity

internal class ScheduleInsertAdapter : EntityInsertAdapter<ScheduleEntity>() {
    protected override fun createQuery(): String {
        return "INSERT INTO `schedules` (`id`,`medicationId`,`localHour`,`localMinute`,`daysOfWeekMask`,`timezoneId`,`isActive`,`recurrenceType`,`intervalDays`,`startLocalDate`,`endMode`,`endAfterDays`,`endLocalDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }

    protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.medicationId)
        statement.bindLong(3, entity.localHour.toLong())
        statement.bindLong(4, entity.localMinute.toLong())
        // The mask Int is stored unchanged as a Long, so 127 binds as 127.
        statement.bindLong(5, entity.daysOfWeekMask.toLong())
        statement.bindText(6, entity.timezoneId)
        // SQLite has no boolean type, so isActive is stored as an integer: true binds 1 and false
        // binds 0.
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
    }
}
