package com.caldatia.app.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.medication.MedicationsScreen
import com.caldatia.app.ui.medication.MedicationsViewModel
import com.caldatia.app.ui.navigation.AppSideMenu
import com.caldatia.app.ui.session.SessionViewModel

@Composable
fun NisaMedNavHost(
    sessionViewModel: SessionViewModel,
    isSignedIn: Boolean,
    startDestination: String,
    modifier: Modifier = Modifier
) {
    // Throws ClassCastException if the application class is not NisaMedApplication.
    val application = LocalContext.current.applicationContext as NisaMedApplication
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Route of the screen on top of the back stack, used to highlight the side menu entry.
    val currentRoute by remember {
        // Yields an empty string before any destination is on the stack. Readers update only when
        // the route string changes, not on every back stack emission.
        derivedStateOf { backStackEntry?.destination?.route.orEmpty() }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        composable("medications") { entry ->
            val medicationsViewModel: MedicationsViewModel = viewModel(
                factory = MedicationsViewModel.Factory(
                    application.medicationRepository,
                    application.authRepository.session
                )
            )
            val medications by medicationsViewModel.medications.collectAsStateWithLifecycle()
            val snackbarHostState = remember { SnackbarHostState() }
            // Reads false until true is stored under "medicationDeleted" in this entry's saved
            // state.
            val medicationDeletedState = entry.savedStateHandle
                .getStateFlow("medicationDeleted", false)
                .collectAsStateWithLifecycle()
            val medicationDeleted by medicationDeletedState
            // Keyed on the flag, so clearing it restarts the effect, which then does nothing. If
            // this destination leaves composition while the snackbar is showing, the effect is
            // cancelled before the reset and the message shows again on return.
            LaunchedEffect(medicationDeleted) {
                // A deleted medication sets this flag; show a snackbar, then clear
                // the flag so the message isn't shown again.
                if (medicationDeletedState.value) {
                    snackbarHostState.showSnackbar("Medication removed")
                    entry.savedStateHandle["medicationDeleted"] = false
                }
            }

            AppSideMenu(
                selectedRoute = currentRoute,
                isSignedIn = isSignedIn,
                onProfile = { navController.openReview("profile") },
                onFamilyProfiles = { navController.openReview("family_profiles") },
                onSettings = { navController.openReview("settings") },
                onHelpSupport = { navController.openReview("help_support") },
                onTermsPrivacy = { navController.openReview("terms_privacy") },
                onSignOut = { sessionViewModel.signOut() }
            ) { openMenu ->
                MedicationsScreen(
                    medications = medications,
                    onAddMedication = { navController.openAddMedication() },
                    onMedicationClick = { medicationId ->
                        navController.openMedicationDetail(medicationId)
                    },
                    onDestinationClick = { destination ->
                        navController.openTab(destination.route())
                    },
                    onOpenMenu = openMenu,
                    onOpenNotifications = { navController.openReview("notifications") },
                    snackbarHostState = snackbarHostState
                )
            }
        }
    }
}
