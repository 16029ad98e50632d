/*
 * Maps reliability results into dashboard-card and sheet content. The card shows exactly when
 * DashboardRecovery is visible, and rows lists one status row per capability the device actually
 * has, each labelled On or Turn On.
 */
package com.caldatia.app.domain.reminder

/**
 * Pure UI policy for device-local access recovery, built from the reminder
 * reliability facts computed by [ReminderReliability].
 */
object ReminderRestorePresentation {
    const val CARD_TITLE = "Reminders are paused"
    const val CARD_BODY = "Turn on reminder access so NISA MED can notify you at your scheduled times."
    const val CARD_ACTION = "Restore reminders"

    const val SHEET_TITLE = "Keep your reminders working"
    const val SHEET_BODY = "NISA MED needs the following access for scheduled reminders."

    const val STATUS_TURN_ON = "Turn On"
    const val STATUS_ON = "On \u2713"

    enum class Capability { Notifications, ExactAlarms }

    data class Row(
        val capability: Capability,
        val title: String,
        val available: Boolean,
    ) {
        val statusLabel: String get() = if (available) STATUS_ON else STATUS_TURN_ON
    }

    fun showDashboardCard(recovery: ReminderReliability.DashboardRecovery): Boolean =
        recovery.visible

    /**
     * The notifications row is always first. The exact-alarm row is added only on SDKs where that
     * setting exists, so older devices see a single row.
     */
    fun rows(access: ReminderReliability.Access): List<Row> {
        val list = mutableListOf(Row(
            capability = Capability.Notifications,
            title = "Notifications",
            available = access.notifications == ReminderReliability.NotificationAccess.Granted,
        ))
        if (access.exactAlarms != ReminderReliability.ExactAlarmAccess.NotApplicable) {
            list.add(Row(
                capability = Capability.ExactAlarms,
                title = "Alarms & reminders",
                available = access.exactAlarms == ReminderReliability.ExactAlarmAccess.Allowed,
            ))
        }
        return list
    }
}
