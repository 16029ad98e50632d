package com.caldatia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.family.FamilyScreenMode
import com.caldatia.app.ui.account.AccountDeletedScreen
import com.caldatia.app.ui.account.DeleteAccountRoute
import com.caldatia.app.ui.legal.TermsPrivacyScreen
import com.caldatia.app.ui.review.NotificationsScreen

// Composable destinations for the terms, account deletion, notifications and family screens,
// each with its navigation callbacks.
@Composable
private fun TermsPrivacyDestination(
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    // remember(controller) keeps one lambda across recompositions while the controller is
    // unchanged; the trailing Unit makes it () -> Unit, since popBackStack returns a Boolean.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    TermsPrivacyScreen(onBack = onBack)
}

@Composable
private fun DeleteAccountDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onAccountDeleted = remember(controller) {
        {
            // The flag is cleared before navigating, so it is already false when the
            // account_deleted destination first composes.
            AccountDeletionNavigation.setHoldWelcomeRedirect(false)
            // Clear the whole back stack so the user cannot return into the deleted account
            controller.navigate("account_deleted") {
                popUpTo(controller.graph.id) { inclusive = true }
            }
            Unit
        }
    }
    val onHelp = remember(controller) {
        {
            controller.navigate("help_support")
            Unit
        }
    }
    val onTerms = remember(controller) {
        {
            controller.navigate("terms_privacy")
            Unit
        }
    }
    DeleteAccountRoute(
        application = application,
        onBack = onBack,
        onAccountDeleted = onAccountDeleted,
        onHelp = onHelp,
        onTerms = onTerms,
    )
}

@Composable
private fun AccountDeletedDestination(
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    // Back from this screen resets the whole graph with welcome as the only entry, so system back
    // afterwards leaves the app instead of reaching any earlier screen.
    val onBack = remember(controller) {
        {
            controller.navigate("welcome") {
                popUpTo(controller.graph.id) { inclusive = true }
            }
            Unit
        }
    }
    AccountDeletedScreen(onBack = onBack)
}

@Composable
private fun NotificationsDestination(
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    NotificationsScreen(onBack = onBack)
}

@Composable
private fun FamilySwitcherDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    // Switcher and Manager differ only in this mode; both send a selected subject to the same
    // report route.
    val mode = FamilyScreenMode.Switcher
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Each selection pushes a report entry on top of this screen, so back from the report returns
    // here.
    val onSubjectSelected = remember(controller) {
        { subjectId: String ->
            controller.navigate("adherence_report_subject/" + subjectId)
            Unit
        }
    }
    FamilyDestination(
        application = application,
        mode = mode,
        onBack = onBack,
        onSubjectSelected = onSubjectSelected,
    )
}

@Composable
private fun FamilyManagerDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    scope: NavBackStackEntry,
) {
    val mode = FamilyScreenMode.Manager
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onSubjectSelected = remember(controller) {
        { subjectId: String ->
            controller.navigate("adherence_report_subject/" + subjectId)
            Unit
        }
    }
    FamilyDestination(
        application = application,
        mode = mode,
        onBack = onBack,
        onSubjectSelected = onSubjectSelected,
    )
}
