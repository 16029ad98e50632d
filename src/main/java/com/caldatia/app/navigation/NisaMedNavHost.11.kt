package com.caldatia.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.family.FamilyScreenMode
import com.caldatia.app.ui.family.FamilyCareScreen
import com.caldatia.app.ui.family.FamilyCareViewModel
import com.caldatia.app.ui.report.AdherenceReportScreen
import com.caldatia.app.ui.report.AdherenceReportViewModel

@Composable
private fun ReportDestination(
    model: AdherenceReportViewModel,
    controller: NavHostController,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    AdherenceReportScreen(
        state = state,
        onBack = { controller.popBackStack() },
        onSelectAll = model::selectAll,
        onSelectMedication = model::selectMedication,
        onSelectPeriod = model::selectPeriod,
        onCustomFrom = model::setCustomFrom,
        onCustomTo = model::setCustomTo,
        onGenerate = model::generate,
        onClosePreview = model::closePreview,
        onSavePdf = model::saveTo,
        onShare = model::share,
        onConsumeNotice = model::consumeNotice,
    )
}

/**
 * Tab switch: popping to dashboard keeps the stack one tab deep and saves the popped tab's state.
 * restoreState brings back the target's saved state, and launchSingleTop skips a duplicate when it
 * is already on top.
 */
private fun NavHostController.openTab(route: String) {
    navigate(route) {
        popUpTo("dashboard") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun FamilyDestination(
    application: NisaMedApplication,
    mode: FamilyScreenMode,
    onBack: () -> Unit,
    onOpenReport: (String) -> Unit,
) {
    val factory = FamilyCareViewModel.Factory(
        repository = application.medicationRepository,
        session = application.authRepository.session,
        scheduler = application.reminderScheduler,
    )
    // The factory is only used when no FamilyCareViewModel exists in the current store owner.
    // Later recompositions reuse that instance and ignore the new factory.
    val model: FamilyCareViewModel = viewModel(factory = factory)
    FamilyCareScreen(
        model = model,
        mode = mode,
        onBack = onBack,
        onOpenReport = onOpenReport,
    )
}

private fun NavHostController.openAddMedication() {
    // launchSingleTop keeps repeated taps from stacking duplicate copies.
    navigate("add_medication") { launchSingleTop = true }
}

private fun NavHostController.openMedicationDetail(medicationId: String) {
    navigate("medication_detail/$medicationId") { launchSingleTop = true }
}
