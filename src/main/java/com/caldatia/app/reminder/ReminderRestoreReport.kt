/*
 * Counts gathered by a reminder restore pass; the last three default to zero.
 */
package com.caldatia.app.reminder

data class ReminderRestoreReport(
    val openDoses: Int,
    val missedClosed: Int,
    val armedReminders: Int,
    val expiryOnly: Int,
    val activeMedications: Int = 0,
    val futureSelected: Int = 0,
    val unresolvedPast: Int = 0,
)
