package com.caldatia.app.navigation

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.attention.AttentionListViewModel
import com.caldatia.app.ui.attention.DoseDetailScreen
import com.caldatia.app.ui.attention.DoseDetailViewModel
import com.caldatia.app.ui.attention.NeedsAttentionListScreen
import com.caldatia.app.ui.report.AdherenceReportViewModel

@Composable
fun NisaMedNavHost(
    application: NisaMedApplication,
    modifier: Modifier = Modifier,
    controller: NavHostController = rememberNavController(),
) {
    // Held outside the NavHost so every destination sees the same value. An empty string means no
    // toast is shown. It survives recomposition but not activity recreation.
    var formattedSubstitutionMessage by remember { mutableStateOf("") }
    NavHost(
        navController = controller,
        startDestination = NisaMedRoutes.DASHBOARD,
        modifier = modifier.fillMaxSize(),
    ) {
        composable(NisaMedRoutes.ADHERENCE_REPORT) {
            val model = viewModel<AdherenceReportViewModel>(
                factory = AdherenceReportViewModel.Factory(
                    application = application,
                    repository = application.medicationRepository,
                    session = application.authRepository.session,
                ),
            )
            ReportDestination(model = model, controller = controller)
        }
        composable(
            NisaMedRoutes.SUBJECT_ADHERENCE_REPORT,
            arguments = listOf(
                navArgument("subjectId") {
                    type = NavType.StringType
                },
            ),
        ) { entry ->
            val subjectId = entry.arguments?.getString("subjectId")
            // Keyed by subjectId so that within one owner each subject gets its own model. A model
            // built for another subject is never reused. When the argument is absent the key is
            // null.
            val model = viewModel<AdherenceReportViewModel>(
                key = subjectId,
                factory = AdherenceReportViewModel.Factory(
                    application = application,
                    repository = application.medicationRepository,
                    session = application.authRepository.session,
                    subjectId = subjectId,
                ),
            )
            ReportDestination(model = model, controller = controller)
        }
        composable(NisaMedRoutes.ATTENTION_LIST) {
            val model = viewModel<AttentionListViewModel>(
                factory = AttentionListViewModel.Factory(
                    repository = application.medicationRepository,
                    session = application.authRepository.session,
                ),
            )
            val items by model.items.collectAsStateWithLifecycle()
            NeedsAttentionListScreen(
                items = items,
                onBack = remember(controller) { { controller.popBackStack() } },
                onOpenItem = remember(controller) { controller::navigate },
            )
        }
        composable(
            route = NisaMedRoutes.DOSE_DETAIL,
            arguments = listOf(
                navArgument("occurrenceId") {
                    type = NavType.StringType
                },
            ),
        ) { entry ->
            val occurrenceId = entry.arguments?.getString("occurrenceId").orEmpty()
            // Keyed by occurrenceId, which is empty when the argument is missing. The factory then
            // receives an empty id rather than null.
            val model = viewModel<DoseDetailViewModel>(
                key = occurrenceId,
                factory = DoseDetailViewModel.Factory(
                    repository = application.medicationRepository,
                    session = application.authRepository.session,
                    occurrenceId = occurrenceId,
                ),
            )
            val state by model.state.collectAsStateWithLifecycle()
            val context = androidx.compose.ui.platform.LocalContext.current
            // The effect restarts whenever missing, occurrenceId or the message changes. The toast
            // can therefore show again on each such change while the condition still holds.
            androidx.compose.runtime.LaunchedEffect(
                state.missing,
                state.occurrenceId,
                formattedSubstitutionMessage,
            ) {
                // Tell the user about a pending substitution once the dose turns out to be missing.
                if (state.missing == true && formattedSubstitutionMessage.isNotEmpty()) {
                    Toast.makeText(context, formattedSubstitutionMessage, Toast.LENGTH_SHORT).show()
                }
            }
            // Back and close both pop one entry off the back stack, so they lead to the same
            // place.
            DoseDetailScreen(
                state = state,
                onBack = remember(controller) { { controller.popBackStack() } },
                onClose = remember(controller) { { controller.popBackStack() } },
                onCorrect = remember(model) {
                    { target, onFinished -> model.correct(target, onFinished) }
                },
            )
        }
    }
}
