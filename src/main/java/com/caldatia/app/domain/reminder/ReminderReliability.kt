/*
 * Turns raw device facts (SDK level, permission result, rationale flag, whether the prompt was
 * already shown, exact-alarm ability) into access verdicts. notificationAccess and
 * exactAlarmAccess decide each capability, and access bundles both into one Access. That Access
 * feeds dashboardRecovery, which is gated by hasRelevantScheduledReminders, and setupStep, which
 * picks the next action while a reminder is being saved. Nothing here holds state or reads a
 * clock: callers pass the current time and platform facts in.
 */
package com.caldatia.app.domain.reminder

/**
 * Pure policy for whether this device can deliver local reminders reliably. It
 * distinguishes "OS has not been asked" from "the user must repair access in
 * Settings".
 */
object ReminderReliability {
    const val NOTIFICATION_RUNTIME_SDK = 33
    const val EXACT_ALARM_SDK = 31
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the grace period after a reminder's
     * scheduled time.
     */
    const val WINDOW_MS = 24L * 60L * 60L * 1000L

    enum class NotificationAccess { Granted, RequestRuntimePrompt, OpenSettings }

    enum class ExactAlarmAccess { NotApplicable, Allowed, NeedsSettings }

    data class Access(
        val notifications: NotificationAccess,
        val exactAlarms: ExactAlarmAccess,
    )

    data class ScheduledReminder(
        val lifecycleState: String,
        val scheduledAtEpochMillis: Long,
        val snoozedUntilEpochMillis: Long? = null,
    )

    data class DashboardRecovery(
        val notificationsOff: Boolean = false,
        val exactAlarmsOff: Boolean = false,
    ) {
        val visible: Boolean get() = notificationsOff || exactAlarmsOff
    }

    sealed interface SetupStep {
        data object RequestNotificationPermission : SetupStep
        /** The runtime prompt was already shown and Android offers no rationale for asking again. */
        data object OpenNotificationSettings : SetupStep
        /** Exact alarms are a reliability preference, not a runtime permission. */
        data object OpenExactAlarmSettings : SetupStep
        data object SaveReminder : SetupStep
    }

    /**
     * Below SDK 33 there is no runtime prompt, so access counts as Granted. Example: SDK 34, not
     * granted, already prompted, no rationale → OpenSettings; not yet prompted →
     * RequestRuntimePrompt.
     */
    fun notificationAccess(
        sdkInt: Int,
        permissionGranted: Boolean,
        shouldShowRationale: Boolean,
        alreadyPrompted: Boolean,
    ): NotificationAccess =
        if (sdkInt < NOTIFICATION_RUNTIME_SDK || permissionGranted) NotificationAccess.Granted
        else if (alreadyPrompted && !shouldShowRationale) NotificationAccess.OpenSettings
        else NotificationAccess.RequestRuntimePrompt

    fun exactAlarmAccess(sdkInt: Int, canScheduleExactAlarms: Boolean): ExactAlarmAccess =
        if (sdkInt < EXACT_ALARM_SDK) ExactAlarmAccess.NotApplicable
        else if (canScheduleExactAlarms) ExactAlarmAccess.Allowed
        else ExactAlarmAccess.NeedsSettings

    fun access(
        sdkInt: Int,
        notificationPermissionGranted: Boolean,
        shouldShowRationale: Boolean,
        alreadyPrompted: Boolean,
        canScheduleExactAlarms: Boolean,
    ) = Access(
        notifications = notificationAccess(
            sdkInt = sdkInt,
            permissionGranted = notificationPermissionGranted,
            shouldShowRationale = shouldShowRationale,
            alreadyPrompted = alreadyPrompted,
        ),
        exactAlarms = exactAlarmAccess(sdkInt, canScheduleExactAlarms),
    )

    /**
     * Only PENDING or SNOOZED reminders count. Example: scheduled 10:00, no snooze, now 20:00 the
     * same day → 10:00 + 24 h is still ahead → true. A later snooze end keeps a reminder relevant
     * past that window.
     */
    fun hasRelevantScheduledReminders(
        reminders: List<ScheduledReminder>,
        nowEpochMillis: Long,
    ): Boolean = reminders.any { reminder ->
        if (reminder.lifecycleState !in setOf("PENDING", "SNOOZED")) return@any false
        val activeUntil = reminder.snoozedUntilEpochMillis ?: reminder.scheduledAtEpochMillis
        activeUntil > nowEpochMillis || reminder.scheduledAtEpochMillis + WINDOW_MS > nowEpochMillis
    }

    /**
     * With no relevant reminders the card stays hidden whatever the access; NotApplicable never
     * marks exact alarms as off.
     */
    fun dashboardRecovery(
        hasRelevantReminders: Boolean,
        access: Access,
    ): DashboardRecovery = if (!hasRelevantReminders) {
        DashboardRecovery()
    } else {
        DashboardRecovery(
            notificationsOff = access.notifications != NotificationAccess.Granted,
            exactAlarmsOff = access.exactAlarms == ExactAlarmAccess.NeedsSettings,
        )
    }

    /**
     * Notification problems win first. The exact-alarm step appears only until its warning has
     * been shown once, after which saving proceeds even with exact alarms off.
     */
    fun setupStep(
        access: Access,
        exactAlarmWarningShown: Boolean,
    ): SetupStep = when (access.notifications) {
        NotificationAccess.RequestRuntimePrompt -> SetupStep.RequestNotificationPermission
        NotificationAccess.OpenSettings -> SetupStep.OpenNotificationSettings
        NotificationAccess.Granted ->
            if (access.exactAlarms == ExactAlarmAccess.NeedsSettings && !exactAlarmWarningShown) {
                SetupStep.OpenExactAlarmSettings
            } else {
                SetupStep.SaveReminder
            }
    }

    /** Onboarding never requests an OS permission. */
    fun onboardingRequestsOsPermission(): Boolean = false
}
