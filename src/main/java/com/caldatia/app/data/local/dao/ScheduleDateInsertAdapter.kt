/*
 * Inserts one schedule_dates row linking a scheduleId to a localDate text value. With INSERT OR
 * ABORT, any constraint violation fails and undoes the statement instead of skipping the row.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.ScheduleDateEntity

internal class ScheduleDateInsertAdapter : EntityInsertAdapter<ScheduleDateEntity>() {
    protected override fun createQuery(): String {
        return "INSERT OR ABORT INTO `schedule_dates` (`scheduleId`,`localDate`) VALUES (?,?)"
    }

    protected override fun bind(statement: SQLiteStatement, entity: ScheduleDateEntity) {
        statement.bindText(1, entity.scheduleId)
        statement.bindText(2, entity.localDate)
    }
}
