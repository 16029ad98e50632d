/*
 * Finishes onboarding; on success it replaces the back stack with the dashboard, and on failure it
 * resets the leaving flag so the screen can be used again.
 */
package com.caldatia.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.caldatia.app.ui.session.SessionViewModel

internal suspend fun completeOnboardingAndNavigate(
    sessionViewModel: SessionViewModel,
    navController: NavHostController,
    leaving: MutableState<Boolean>,
) {
    runCatching { sessionViewModel.completeOnboarding() }
        .onSuccess {
            navController.navigate(NisaMedRoute.Dashboard) {
                // Popping up to the graph id inclusively removes every earlier entry, so back
                // cannot return to earlier screens.
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }.onFailure { leaving.value = false }
}
