package com.caldatia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.family.MedicationDetailNavigation
import com.caldatia.app.ui.dashboard.MainDestination
import com.caldatia.app.ui.medication.AddMedicationScreen
import com.caldatia.app.ui.medication.AddMedicationViewModel
import com.caldatia.app.ui.medication.EditMedicationViewModel
import com.caldatia.app.ui.medication.MedicationDetailScreen
import com.caldatia.app.ui.medication.MedicationDetailViewModel

@Composable
private fun AddMedicationContent(
    application: NisaMedApplication,
    controller: NavHostController,
    navBackStackEntry: NavBackStackEntry,
) {
    // Keyed on application so the same callback instance survives recomposition and the factory
    // sees a stable lambda.
    val onMedicationsChanged = remember(application) { suspend { application.onMedicationsChanged() } }
    val addViewModel = viewModel<AddMedicationViewModel>(
        factory = AddMedicationViewModel.Factory(
            application.medicationRepository,
            application.reminderScheduler,
            onMedicationsChanged,
            application.authRepository.session,
        ),
    )
    AddMedicationScreen(
        onBack = { controller.popBackStack() },
        onClose = { controller.popBackStack() },
        editor = addViewModel,
    )
}

private fun NavGraphBuilder.medicationDetailComposable(
    application: NisaMedApplication,
    controller: NavHostController,
) {
    composable(
        route = RealNavigation.MEDICATION_DETAIL,
        arguments = listOf(
            navArgument("medicationId") {
                type = NavType.StringType
            },
        ),
    ) { navBackStackEntry ->
        MedicationDetailContent(application, controller, navBackStackEntry)
    }
}

@Composable
private fun MedicationDetailContent(
    application: NisaMedApplication,
    controller: NavHostController,
    navBackStackEntry: NavBackStackEntry,
) {
    // A missing argument becomes an empty id rather than null, so the factory always receives a
    // String.
    val medicationId = navBackStackEntry.arguments?.getString("medicationId").orEmpty()
    val onMedicationsChanged = remember(application) { suspend { application.onMedicationsChanged() } }
    // The factory only runs when this back stack entry has no view model yet, so the id it
    // captures is the one from the first composition.
    val detailViewModel = viewModel<MedicationDetailViewModel>(
        factory = MedicationDetailViewModel.Factory(
            medicationId = medicationId,
            medicationRepository = application.medicationRepository,
            reminderScheduler = application.reminderScheduler,
            session = application.authRepository.session,
            onMedicationsChanged,
        ),
    )
    MedicationDetailScreen(
        viewModel = detailViewModel,
        onBack = { controller.popBackStack() },
        onEdit = { openEditMedication(controller, medicationId) },
        onDelete = {
            // Return to the medications tab with a deletion flag when it is on the back stack,
            // otherwise just go back one screen.
            when (
                MedicationDetailNavigation.exit(
                    hasMedicationsEntry = runCatching {
                        // getBackStackEntry throws when no entry has this route, so the failure
                        // counts as "medications tab not on the stack".
                        controller.getBackStackEntry("medications")
                    }.isSuccess,
                )
            ) {
                MedicationDetailNavigation.DeleteExit.MEDICATIONS_TAB -> {
                    // The flag must be written before popping, so the medications screen can read
                    // it from its own saved state once it is back on top.
                    controller.getBackStackEntry("medications")
                        .savedStateHandle["medicationDeleted"] = true
                    // inclusive = false keeps the medications entry, together with its saved
                    // state, as the visible destination.
                    controller.popBackStack("medications", inclusive = false)
                }
                MedicationDetailNavigation.DeleteExit.PREVIOUS_SCREEN -> controller.popBackStack()
            }
        },
        onClose = { controller.popBackStack() },
    )
}

private fun NavGraphBuilder.editMedicationComposable(
    application: NisaMedApplication,
    controller: NavHostController,
) {
    composable(
        route = RealNavigation.EDIT_MEDICATION,
        arguments = listOf(
            navArgument("medicationId") {
                type = NavType.StringType
            },
        ),
    ) { navBackStackEntry ->
        EditMedicationContent(application, controller, navBackStackEntry)
    }
}

@Composable
private fun EditMedicationContent(
    application: NisaMedApplication,
    controller: NavHostController,
    navBackStackEntry: NavBackStackEntry,
) {
    val medicationId = navBackStackEntry.arguments?.getString("medicationId").orEmpty()
    val onMedicationsChanged = remember(application) { suspend { application.onMedicationsChanged() } }
    val editViewModel = viewModel<EditMedicationViewModel>(
        factory = EditMedicationViewModel.Factory(
            medicationId,
            application.medicationRepository,
            application.reminderScheduler,
            onMedicationsChanged,
        ),
    )
    // The add screen is reused for editing; only the editor and the labels differ.
    AddMedicationScreen(
        onBack = { controller.popBackStack() },
        onClose = { controller.popBackStack() },
        editor = editViewModel,
        title = "Edit medication",
        subtitle = "Changes apply to future reminders. Doses that are already due stay as they are.",
        primaryActionLabel = "Save changes",
    )
}

/**
 * These strings must match the routes that other code looks up by name, such as "medications" in
 * the delete exit above.
 */
private fun MainDestination.route(): String = when (this) {
    MainDestination.TODAY -> "dashboard"
    MainDestination.MEDICATIONS -> "medications"
    MainDestination.HISTORY -> "history"
}
