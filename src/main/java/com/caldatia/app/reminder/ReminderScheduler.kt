/*
 * Contract for arming and cancelling one dose occurrence's reminder.
 */
package com.caldatia.app.reminder

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

interface ReminderScheduler {
    fun schedule(occurrence: DoseOccurrenceEntity)
    fun cancel(occurrence: DoseOccurrenceEntity)
}
