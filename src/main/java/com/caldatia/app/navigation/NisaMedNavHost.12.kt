package com.caldatia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import com.caldatia.app.ui.notification.NotificationPermissionScreen
import com.caldatia.app.ui.session.SessionViewModel
import kotlinx.coroutines.launch

/**
 * launchSingleTop stops repeated taps from stacking the same destination twice.
 */
private fun openSupplyDetails(navController: NavHostController, medicationId: String?) {
    navController.navigate(RefillSupplyRoutes.destination(medicationId)) { launchSingleTop = true }
}

private fun openEditMedication(navController: NavHostController, medicationId: String) {
    navController.navigate("edit_medication/$medicationId") { launchSingleTop = true }
}

internal fun openDoseDetail(navController: NavHostController, occurrenceId: String) {
    navController.navigate("dose_detail/$occurrenceId") { launchSingleTop = true }
}

private fun openReview(navController: NavHostController, route: String) {
    navController.navigate(route) { launchSingleTop = true }
}

internal fun openCheckpoint(navController: NavHostController, localCheckpoint: String) {
    // "dashboard" clears the whole back stack, graph root included, so Back from it leaves the
    // graph instead of returning to earlier steps.
    if (localCheckpoint == "dashboard") {
        navController.navigate(localCheckpoint) {
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    } else {
        navController.navigate(localCheckpoint) {
            // Other checkpoints keep "welcome" as the bottom entry and drop everything above it.
            popUpTo("welcome") { inclusive = false }
            launchSingleTop = true
        }
    }
}

@Composable
private fun NotificationPermissionRoute(
    sessionViewModel: SessionViewModel,
    onFinished: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val inFlight = remember { mutableStateOf(false) }
    // Only the first tap acknowledges; later taps are ignored.
    fun continueNext() {
        // inFlight is never reset, so onFinished runs at most once while this route stays
        // composed.
        if (inFlight.value) return
        inFlight.value = true
        scope.launch {
            // A failed acknowledgement is swallowed, so onFinished still runs and the user is not
            // held on this screen.
            runCatching { sessionViewModel.acknowledgeNotifications() }
            onFinished()
        }
    }
    NotificationPermissionScreen(
        onAllow = { continueNext() },
        onSkip = { continueNext() },
    )
}
