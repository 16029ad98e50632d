package com.caldatia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.adherence.AdherenceSummaryScreen
import com.caldatia.app.ui.adherence.AdherenceSummaryViewModel
import com.caldatia.app.ui.reminder.VoiceRemindersScreen
import com.caldatia.app.ui.reminder.VoiceRemindersViewModel
import com.caldatia.app.ui.supply.RefillTrackerScreen
import com.caldatia.app.ui.supply.RefillTrackerViewModel
import com.caldatia.app.ui.supply.SupplyDetailsScreen
import com.caldatia.app.ui.supply.SupplyDetailsViewModel

@Composable
internal fun AnimatedContentScope.RefillTrackerRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // The repository and session passed here only take effect when the model is first created.
    val model: RefillTrackerViewModel =
        viewModel(
            factory = RefillTrackerViewModel.Factory(
                medicationRepository = application.medicationRepository,
                session = application.authRepository.session
            )
        )
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val rows by model.rows.collectAsStateWithLifecycle()

    RefillTrackerScreen(
        rows = rows,
        onBack = remember(controller) { { controller.popBackStack() } },
        onMedicationSelected =
            remember(controller) {
                { medicationId -> controller.openSupplyDetails(medicationId) }
            },
        onUpdateQuantity = remember(model) {
            { medicationId, newQuantity, onResult ->
                model.updateQuantity(medicationId, newQuantity, onResult)
            }
        },
        onAddMedication = remember(controller) { { controller.openAddMedication() } }
    )
}

@Composable
internal fun AnimatedContentScope.SupplyDetailsRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing argument falls back to an empty id.
    val medicationId = entry.arguments?.getString("medicationId") ?: ""
    // viewModel() uses the factory only when the current store owner has no model of this type
    // yet. So medicationId is fixed when the model is first created, and later argument values are
    // ignored.
    val model: SupplyDetailsViewModel =
        viewModel(
            factory = SupplyDetailsViewModel.Factory(
                medicationId = medicationId,
                repository = application.medicationRepository,
                session = application.authRepository.session
            )
        )
    val state by model.state.collectAsStateWithLifecycle()

    SupplyDetailsScreen(
        state = state,
        onBack = remember(controller) { { controller.popBackStack() } },
        onUpdateQuantity = remember(model) {
            { newQuantity, onResult -> model.updateQuantity(newQuantity, onResult) }
        }
    )
}

@Composable
internal fun AnimatedContentScope.VoiceRemindersRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val model: VoiceRemindersViewModel =
        viewModel(
            factory = VoiceRemindersViewModel.Factory(
                application = application,
                session = application.authRepository.session
            )
        )
    val enabled by model.enabled.collectAsStateWithLifecycle()

    VoiceRemindersScreen(
        enabled = enabled,
        onEnabledChange = remember(model) { model::setEnabled },
        onBack = remember(controller) { { controller.popBackStack() } }
    )
}

@Composable
internal fun AnimatedContentScope.AdherenceSummaryRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val model: AdherenceSummaryViewModel =
        viewModel(
            factory = AdherenceSummaryViewModel.Factory(
                repository = application.medicationRepository,
                session = application.authRepository.session
            )
        )
    val summary by model.summary.collectAsStateWithLifecycle()

    AdherenceSummaryScreen(
        summary = summary,
        onBack = remember(controller) { { controller.popBackStack() } }
    )
}

/**
 * StringType stores values in the arguments bundle as strings, which matches the getString read in
 * SupplyDetailsRoute.
 */
internal fun NavArgumentBuilder.stringArgumentType() {
    type = NavType.StringType
}
