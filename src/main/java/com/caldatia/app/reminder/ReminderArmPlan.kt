/*
 * Holds two lists of dose occurrences, one named reminders and one named expiryOnly.
 */
package com.caldatia.app.reminder

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity

data class ReminderArmPlan(
    val reminders: List<DoseOccurrenceEntity>,
    val expiryOnly: List<DoseOccurrenceEntity>,
)
