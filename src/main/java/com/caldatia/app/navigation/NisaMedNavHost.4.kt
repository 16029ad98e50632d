package com.caldatia.app.navigation

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.launch.EarlyAccess
import com.caldatia.app.ui.dashboard.DashboardViewModel
import com.caldatia.app.ui.navigation.AppSideMenu
import com.caldatia.app.ui.premium.PremiumScreen
import com.caldatia.app.ui.premium.PremiumTrialViewModel
import com.caldatia.app.ui.session.SessionViewModel
import com.caldatia.app.ui.success.SuccessScreen
import com.caldatia.app.ui.update.AppUpdateViewModel
import kotlinx.coroutines.launch

private fun popBack(navController: NavHostController) {
    navController.popBackStack()
}

private fun navigateToNotificationPermission(navController: NavHostController) {
    // launchSingleTop stops repeated calls from stacking duplicate permission screens.
    navController.navigate("notification_permission") { launchSingleTop = true }
}

private fun NavGraphBuilder.NotificationPermissionEntry(
    viewModel: SessionViewModel,
    controller: NavHostController,
) = composable("notification_permission") {
    NotificationPermissionRoute(viewModel) {
        controller.navigate("success") { launchSingleTop = true }
    }
}

private fun NavGraphBuilder.PremiumRouteEntry(
    navController: NavHostController,
    viewModel: PremiumTrialViewModel,
) = composable("premium") {
    val copy = EarlyAccess.screenCopy()
    PremiumScreen(
        copy = copy,
        showBack = true,
        onBack = { popBackFromPremium(navController) },
        onOpenPlan = { },
        onContinueTrial = { popBackFromPremiumTrial(navController) },
    )
}

private fun popBackFromPremium(navController: NavHostController) {
    navController.popBackStack()
}

private fun popBackFromPremiumTrial(navController: NavHostController) {
    navController.popBackStack()
}

private fun NavGraphBuilder.SuccessEntry(
    viewModel: SessionViewModel,
    controller: NavHostController,
) = composable("success") {
    val scope = rememberCoroutineScope()
    // remember keeps this flag across recompositions of the success entry. It starts false again
    // only when the entry leaves composition and comes back.
    val entering = remember { mutableStateOf(false) }

    SuccessScreen {
        // Ignore repeated taps while the session is being finished.
        if (entering.value) return@SuccessScreen
        // The flag is set before the coroutine starts, so a second tap in the same frame already
        // sees it. It is handed to finishSession along with the session model.
        entering.value = true
        scope.launch {
            finishSession(viewModel, controller, entering)
        }
    }
}

@Composable
private fun AppMainEntry(
    application: NisaMedApplication,
    context: Context,
    isMenuEnabled: Boolean,
    controller: NavHostController,
    model: SessionViewModel,
    noticeTextState: State<String>,
    updatingState: State<Boolean>,
) {
    val medicationRepository = application.medicationRepository
    val authRepository = application.authRepository
    val dashboardFactory = DashboardViewModel.Factory(medicationRepository, authRepository.session)
    // The factory is only used when no DashboardViewModel exists yet in the current owner. Later
    // recompositions get the existing instance.
    val dashboardModel = viewModel<DashboardViewModel>(factory = dashboardFactory)
    val dashboardState = dashboardModel.state.collectAsStateWithLifecycle()
    // The context must be a ComponentActivity, or this cast throws ClassCastException.
    val applicationContext = context as ComponentActivity
    // The update model is given the application context, which outlives the activity. The view
    // model can survive the activity's recreation.
    val updateAppContext = applicationContext.applicationContext
    val appUpdateFactory = AppUpdateViewModel.Factory(updateAppContext)
    val appUpdateModel = viewModel<AppUpdateViewModel>(factory = appUpdateFactory)
    val updateNotice = appUpdateModel.notice.collectAsStateWithLifecycle()
    // Reading value here makes this composable recompose whenever the notice text changes.
    val noticeLabel = noticeTextState.value
    AppSideMenu(
        notice = noticeLabel,
        isProcessing = isMenuEnabled,
        onDashboard = { sideMenuAction1(controller) },
        onCalendar = { sideMenuAction2(controller) },
        onQr = { sideMenuAction3(controller) },
        onSettings = { sideMenuAction4(controller) },
        onPrivacy = { sideMenuAction5(controller) },
        onLogout = { sideMenuAction6(model) },
    ) { onMenu -> AppMainContent(controller, dashboardState, updateNotice, context, appUpdateModel, updatingState, onMenu) }
}
