package com.caldatia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.history.HistoryScreen
import com.caldatia.app.ui.history.HistoryViewModel
import com.caldatia.app.ui.navigation.AppSideMenu
import com.caldatia.app.ui.session.SessionViewModel

// History destination of the navigation host: the history screen inside the side menu,
// with the callbacks that open the other destinations.
@Composable
private fun AnimatedContentScope.HistoryDestination(
    application: NisaMedApplication,
    sideMenuFlag: Boolean,
    navController: NavHostController,
    sessionViewModel: SessionViewModel,
    currentRouteState: State<String>,
    backStackEntry: NavBackStackEntry,
) {
    // The factory is used only when no HistoryViewModel exists yet for the current
    // ViewModelStoreOwner, so recompositions reuse one instance and its repository and session.
    val historyViewModel: HistoryViewModel = viewModel(
        factory = HistoryViewModel.Factory(
            application.medicationRepository,
            application.authRepository.session,
        ),
    )
    // Collection pauses while the lifecycle is below STARTED; the last list stays shown until it
    // resumes.
    val entries by historyViewModel.entries.collectAsStateWithLifecycle()
    // Reading the route here recomposes this destination on every route change, keeping the side
    // menu's selection current.
    val currentRoute by currentRouteState

    // The screen receives openMenu from the side menu instead of opening the drawer itself.
    AppSideMenu(
        currentRoute,
        sideMenuFlag,
        { navController.openReview("profile") },
        { navController.openReview("family_profiles") },
        { navController.openReview("settings") },
        { navController.openReview("help_support") },
        { navController.openReview("terms_privacy") },
        { sessionViewModel.signOut() },
    ) { openMenu ->
        HistoryScreen(
            entries,
            { destination -> navController.openTab(destination.route()) },
            { occurrenceId -> navController.openDoseDetail(occurrenceId) },
            openMenu,
            { navController.openReview("notifications") },
        )
    }
}
