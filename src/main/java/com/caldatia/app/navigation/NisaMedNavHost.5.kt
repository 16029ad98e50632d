package com.caldatia.app.navigation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.caldatia.app.domain.launch.EarlyAccess
import com.caldatia.app.domain.update.AppUpdateNotice
import com.caldatia.app.ui.dashboard.DashboardScreen
import com.caldatia.app.ui.session.SessionViewModel
import com.caldatia.app.ui.update.AppUpdateViewModel
import com.caldatia.app.ui.update.UpdateBrowser

// Dashboard content, wiring its actions to navigation and the update flow.
@Composable
private fun dashboardContent(
    controller: NavHostController,
    dashboardState: State<DashboardUiState>,
    updateState: State<AppUpdateNotice?>,
    context: Context,
    updateViewModel: AppUpdateViewModel,
    premiumTrialState: State<PremiumTrialUi>,
    openMenu: () -> Unit,
) {
    // Click handlers read dashboardState.value when tapped rather than when composed, so they act
    // on the latest state. The download handler does nothing when there is no update notice or the
    // notice has no URL.
    DashboardScreen(
        upcomingMedicineName = dashboardState.value.upcomingName,
        upcomingDosagePlaceholder = dashboardState.value.upcomingDosage,
        upcomingTimePlaceholder = dashboardState.value.upcomingWhen,
        upcomingRelativePlaceholder = dashboardState.value.upcomingRelative,
        missedCount = dashboardState.value.missedCount,
        missedMedicineName = dashboardState.value.missedName,
        missedDateTime = dashboardState.value.missedWhen,
        onAddMedicineClick = { controller.openAddMedication() },
        onMoreOptionsClick = {},
        onNotificationsClick = {
            controller.openReview("notifications")
        },
        onVoiceRemindersClick = {
            controller.openReview("voice_reminders")
        },
        onAdherenceClick = {
            controller.openReview("adherence_report")
        },
        adherence = dashboardState.value.adherence,
        onFamilyCareClick = {
            controller.openReview("family_care")
        },
        onReportsClick = {
            controller.openReview("refill_tracker")
        },
        onHistoryClick = {
            controller.openTab("history")
        },
        attentionCount = dashboardState.value.attentionCount,
        attentionDefaultClock = dashboardState.value.attentionClock,
        onAttentionClick = {
            val occurrenceId = dashboardState.value.attentionOccurrenceId
            if (dashboardState.value.attentionCount == 1 && !occurrenceId.isNullOrBlank()) {
                // Only a single pending item with a non-blank occurrence id opens that dose
                // directly. A null or blank id falls through to the list instead.
                controller.openDoseDetail(occurrenceId)
            } else {
                // Zero items, several items, or one item without a usable id all open the
                // needs_attention review list.
                controller.openReview("needs_attention")
            }
        },
        onBottomNavigateTo = { controller.openTab(it.route()) },
        onOpenMenu = openMenu,
        showSetUpHeader = dashboardState.value.hasRelevantReminders,
        premiumBanner = EarlyAccess.dashboardBanner(premiumTrialState.value.banner),
        availableUpdate = updateState.value,
        onDownloadUpdate = {
            updateState.value?.downloadUrl?.let { url ->
                UpdateBrowser.open(context, url)
            }
        },
        onLaterUpdate = { updateViewModel.later() },
    )
}

/**
 * Each menu helper only forwards a fixed review key to openReview.
 */
private fun openProfileReview(controller: NavHostController) = controller.openReview("profile")

private fun openFamilyProfilesReview(controller: NavHostController) = controller.openReview("family_profiles")

private fun openSettingsReview(controller: NavHostController) = controller.openReview("settings")

private fun openHelpReview(controller: NavHostController) = controller.openReview("help_support")

private fun openTermsReview(controller: NavHostController) = controller.openReview("terms_privacy")

/**
 * Sign-out goes straight to the session model, with no navigation here.
 */
private fun signOutAction(model: SessionViewModel) = model.signOut()
