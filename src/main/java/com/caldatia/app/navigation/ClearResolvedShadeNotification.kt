/*
 * Cancels a dose's shade notification once the detail screen shows it resolved, then stops
 * tracking that shown occurrence.
 */
package com.caldatia.app.navigation

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldatia.app.reminder.ReminderNotificationPresentation
import com.caldatia.app.reminder.ReminderNotifications
import com.caldatia.app.ui.attention.DoseDetailUiState

internal fun clearResolvedShadeNotification(
    notificationContext: Context,
    shadeOccurrenceId: MutableState<String?>,
    detail: State<DoseDetailUiState>,
) {
    if (ReminderNotificationPresentation.shouldClearDisplayedNotification(
            shadeOccurrenceId.value,
            detail.value.occurrenceId,
            detail.value.missing,
        )
    ) {
        ReminderNotifications.cancel(notificationContext, detail.value.occurrenceId)
        // Resetting the tracked id means later checks receive null instead of this occurrence.
        shadeOccurrenceId.value = null
    }
}
