package com.caldatia.app.navigation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.ui.auth.AuthViewModel
import com.caldatia.app.ui.premium.PremiumTrialViewModel
import com.caldatia.app.ui.session.SessionViewModel
import com.caldatia.app.ui.welcome.WelcomeScreen

@Composable
fun NisaMedNavHost(
    modifier: Modifier = Modifier,
    session: AppSession,
    premiumRepository: PremiumRepository,
    onSurfaceDisplayModeChanged: (SurfaceDisplayMode) -> Unit = {},
    onRequestDisplayRefresh: () -> Unit = {},
    pendingNisaMedIntent: NisaMedIntent? = null,
    onPendingNisaMedIntentConsumed: () -> Unit = {},
) {
    val controller = rememberNavController()
    var hasSeenWelcome by rememberSaveable { mutableStateOf(false) }
    val authViewModel: AuthViewModel = viewModel()
    val sessionViewModel: SessionViewModel = viewModel()
    val premiumTrialViewModel: PremiumTrialViewModel = viewModel()
    // Throws if the host is not a ComponentActivity or no activity is provided. Several routes
    // need a ComponentActivity to start other activities.
    val activity = LocalActivity.current as ComponentActivity
    // Throws unless the application class is NisaMedApplication. Most screens below take this
    // object directly.
    val application = LocalContext.current.applicationContext as NisaMedApplication
    val backStackEntry by controller.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Keyed on session, so this runs once per session change and reads the route showing at that
    // moment. Navigation the user does afterwards under the same session is not re-checked here.
    LaunchedEffect(session) {
        when (session) {
            AppSession.Initializing -> Unit
            AppSession.SignedOut -> {
                // Only routes in this set force a redirect on sign-out. A signed-out user on any
                // other route stays where they are.
                if (currentRoute in setOf(
                        "dashboard",
                        "settings",
                        "notifications",
                        "profile",
                        "family_profiles",
                        "refill_tracker",
                        "family_care",
                        "adherence_summary",
                        "boot_diagnostics",
                    )
                ) {
                    controller.navigate("welcome") {
                        // popUpTo(0) inclusive clears the whole back stack, so Back cannot return
                        // to a screen that needed the ended session.
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            is AppSession.SignedIn -> {
                // A session that becomes SignedIn while an auth screen is showing moves on to
                // profile setup. Clearing the stack keeps the auth screens out of Back.
                if (currentRoute in setOf("welcome", "login", "sign_up_options", "forgot_password")) {
                    controller.navigate("profile_setup") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }
    }
    // startDestination is read when the graph is built. Later session changes are handled by the
    // effect above, not by this value.
    NavHost(
        navController = controller,
        startDestination = when (session) {
            AppSession.Initializing -> "welcome"
            // hasSeenWelcome is saveable state, so the welcome-or-login choice survives
            // recreation. It stays "welcome" until something sets the flag.
            AppSession.SignedOut -> if (hasSeenWelcome.not()) "welcome" else "login"
            is AppSession.SignedIn -> "dashboard"
        },
        modifier = modifier,
    ) {
        composable("welcome") {
            // Remembered per controller so WelcomeScreen gets the same lambda instances across
            // recompositions.
            val navigateToSignUp = remember(controller) {
                { controller.navigate("sign_up_options") }
            }
            val navigateToLogin = remember(controller) {
                { controller.navigate("login") { launchSingleTop = true } }
            }
            WelcomeScreen(
                onGetStarted = navigateToSignUp,
                onSignIn = navigateToLogin,
                true,
                {},
            )
        }
        composable("sign_up_options") {
            SignUpOptionsScreen(
                authViewModel = authViewModel,
                onBack = { controller.popBackStack() },
                onSignInClick = {
                    controller.navigate("login") { launchSingleTop = true }
                },
                onEmailClick = {
                    activity.startActivity(Intent(activity, SignUpActivity::class.java))
                },
                onGoogleClick = {
                    controller.navigate("login") { launchSingleTop = true }
                },
                onFacebookClick = {
                    controller.navigate("login") { launchSingleTop = true }
                },
                onAppleClick = {
                    controller.navigate("login") { launchSingleTop = true }
                },
            )
        }
        composable("login") {
            AnimatedAuthScreen(
                authViewModel = authViewModel,
                initialMode = AuthEntryMode.SignIn,
                onBack = { controller.popBackStack() },
                onForgotPasswordClick = {
                    controller.navigate("forgot_password") { launchSingleTop = true }
                },
                onSuccess = {
                    controller.navigate("profile_setup") { launchSingleTop = true }
                },
                onCreateNewAccountClick = {
                    activity.startActivity(Intent(activity, SignUpActivity::class.java))
                },
            )
        }
        composable("forgot_password") {
            ForgotPasswordScreen(
                authViewModel = authViewModel,
                onBack = { controller.popBackStack() },
                onCreateNewAccountClick = {
                    controller.navigate("sign_up_options") { launchSingleTop = true }
                },
            )
        }
        composable("profile_setup") {
            CompleteProfileScreen(
                onBack = null,
                onClose = {
                    controller.navigate("login") {
                        // Clearing the entire stack makes login the only entry, so closing profile
                        // setup cannot be undone with Back.
                        popUpTo(0) {
                            inclusive = true
                        }
                        launchSingleTop = true
                    }
                },
                onGetStarted = {
                    application.appSessionOrNull()?.refreshAccountState()
                    controller.navigate("premium") { launchSingleTop = true }
                },
            )
        }
        composable("notification_permission") {
            NotificationPermissionScreen(
                sessionViewModel = sessionViewModel,
                onEnableNotifications = { controller.navigate("premium") { launchSingleTop = true } },
                onSkipForNow = { controller.navigate("premium") { launchSingleTop = true } },
                onClose = {
                    if (controller.previousBackStackEntry != null) {
                        // Popping is skipped when this is the only entry. Popping the last entry
                        // would leave the host showing nothing.
                        controller.popBackStack()
                    }
                },
            )
        }
        composable("premium") {
            val startTrialActivity = LocalActivity.current as ComponentActivity
            PurchasePremiumScreen(
                onBack = {
                    if (controller.previousBackStackEntry != null) {
                        // Same guard as above, since premium can be reached as the first remaining
                        // entry.
                        controller.popBackStack()
                    }
                },
                onLogoutClick = {
                    controller.navigate("settings") { launchSingleTop = true }
                },
                onStartFreeTrial = {
                    val trialApplication = startTrialActivity.application as NisaMedApplication
                    val billingStatus = trialApplication.appContainer.billingManager.getState().status
                    if (billingStatus is BillingStatus.Error || billingStatus == BillingStatus.Disabled) {
                        android.widget.Toast.makeText(
                            startTrialActivity,
                            startTrialActivity.getString(com.caldatia.app.R.string.billing_unavailable),
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                        // Returns from the onStartFreeTrial lambda only. The screen keeps running.
                        return@PurchasePremiumScreen
                    }
                    premiumTrialViewModel.startGooglePlayTrial(
                        activity = startTrialActivity,
                        plan = premiumTrialViewModel.selectedTab.plan,
                        onFallback = {
                            trialApplication.appContainer.billingEntitlementSync.refresh()
                            controller.navigate("success") { launchSingleTop = true }
                        },
                        onError = { message ->
                            android.widget.Toast.makeText(
                                startTrialActivity,
                                message,
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        },
                    )
                },
            )
        }
        composable("success") {
            SuccessScreen(
                sessionViewModel = sessionViewModel,
                onBack = { controller.popBackStack() },
                onLogoutClick = {
                    controller.navigate("settings") { launchSingleTop = true }
                },
                onContinue = { controller.navigate("dashboard") { launchSingleTop = true } },
            )
        }
        composable("dashboard") {
            DashboardScreen(
                application = application,
                sessionViewModel = sessionViewModel,
            ) { selectedRoute ->
                controller.navigate(selectedRoute) { launchSingleTop = true }
            }
        }
        composable("medications") {
            MedicationsScreen(
                application = application,
                sessionViewModel = sessionViewModel,
            ) { selectedRoute ->
                controller.navigate(selectedRoute) { launchSingleTop = true }
            }
        }
        composable("history") {
            HistoryScreen(
                application = application,
                sessionViewModel = sessionViewModel,
            )
        }
        composable("profile") {
            ProfileScreen(application = application)
        }
        composable("boot_diagnostics") {
            BootDiagnosticsScreen(application = application)
        }
        composable("settings") {
            SettingsScreen(
                application = application,
                onReplayTutorial = {
                    controller.navigate("dashboard") { launchSingleTop = true }
                },
                onDeleteAccount = { controller.navigate("delete_account") { launchSingleTop = true } },
                onNotificationsClick = { controller.navigate("notifications") { launchSingleTop = true } },
            )
        }
        composable("help_support") {
            HelpSupportScreen(onBack = { controller.popBackStack() })
        }
        composable("terms_privacy") {
            TermsPrivacyScreen(onBack = { controller.popBackStack() })
        }
        composable("delete_account") {
            DeleteAccountScreen(
                onBack = { controller.popBackStack() },
                onDeleted = {
                    application.appSession.refreshAccountState()
                    controller.navigate("account_deleted") { popUpTo(0) { inclusive = true } }
                },
            )
        }
        composable("account_deleted") {
            AccountDeletedScreen(
                onCreateNewAccount = {
                    controller.navigate("sign_up_options") { launchSingleTop = true }
                },
                onSignIn = {
                    controller.navigate("login") { launchSingleTop = true }
                },
            )
        }
        composable("notifications") {
            NotificationsScreen(onBack = { controller.popBackStack() })
        }
        composable("family_profiles") {
            FamilyProfilesScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable("family_care") {
            FamilyCareScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable("refill_tracker") {
            RefillTrackerScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable(
            route = "supply_detail/{medicationId}",
            arguments = listOf(navArgument("medicationId") { type = NavType.IntType }),
        ) { entry ->
            SupplyDetailScreen(
                application = application,
                medicationId = entry.arguments?.getInt("medicationId") ?: -1,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable("voice_reminders") {
            VoiceRemindersScreen(
                application = application,
                onBack = { controller.popBackStack() },
            )
        }
        composable("adherence_summary") {
            AdherenceSummaryScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable("adherence_report") {
            AdherenceReportScreen(
                application = application,
                onBack = { controller.popBackStack() },
            )
        }
        composable(
            route = "adherence_report_subject/{subjectId}",
            arguments = listOf(navArgument("subjectId") {
                // LongType with a default of -1 lets the entry build even without a usable id.
                type = NavType.LongType
                // Zero and negative ids, including this default, become null through takeIf. So
                // "adherence_report_subject/42" passes 42L, and "adherence_report_subject/-1"
                // passes null, meaning no preselected subject.
                defaultValue = -1L
            }),
        ) { entry ->
            AdherenceReportScreen(
                application = application,
                initialSubjectProfileId = entry.arguments?.getLong("subjectId")?.takeIf { it > 0L },
                onBack = { controller.popBackStack() },
            )
        }
        composable("needs_attention") {
            NeedsAttentionScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onOpenRoute = { selectedRoute -> controller.navigate(selectedRoute) { launchSingleTop = true } },
            )
        }
        composable(
            route = "dose_detail/{occurrenceId}",
            arguments = listOf(navArgument("occurrenceId") { type = NavType.IntType }),
        ) { entry ->
            val occurrenceId = entry.arguments?.getInt("occurrenceId") ?: -1
            DoseDetailScreen(
                application = application,
                occurrenceId = occurrenceId,
                onBack = { controller.popBackStack() },
                modifier = Modifier.padding(WindowInsets.safeDrawing.asPaddingValues()),
            )
        }
        composable("add_medication") {
            AddMedicationScreen(
                application = application,
                onBack = { controller.popBackStack() },
                onSaved = {
                    controller.previousBackStackEntry?.savedStateHandle?.set("medicationSaved", true)
                    controller.popBackStack()
                },
            )
        }
        composable(
            route = "medication_detail/{medicationId}",
            arguments = listOf(navArgument("medicationId") { type = NavType.IntType }),
        ) { entry ->
            MedicationDetailScreen(
                application = application,
                medicationId = entry.arguments?.getInt("medicationId") ?: -1,
                onBack = { controller.popBackStack() },
                onEdit = { medicationId -> controller.navigate("edit_medication/$medicationId") { launchSingleTop = true } },
                onOccurrenceSelected = { occurrenceId ->
                    controller.navigate("dose_detail/$occurrenceId") { launchSingleTop = true }
                },
                onDeleted = {
                    controller.previousBackStackEntry?.savedStateHandle?.set("medicationDeleted", true)
                    controller.popBackStack()
                },
            )
        }
        composable(
            route = "edit_medication/{medicationId}",
            arguments = listOf(navArgument("medicationId") { type = NavType.IntType }),
        ) { entry ->
            EditMedicationScreen(
                application = application,
                medicationId = entry.arguments?.getInt("medicationId") ?: -1,
                onBack = { controller.popBackStack() },
                onSaved = {
                    controller.previousBackStackEntry?.savedStateHandle?.set("medicationSaved", true)
                    controller.popBackStack()
                },
            )
        }
    }
}
