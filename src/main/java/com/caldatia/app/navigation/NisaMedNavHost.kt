/*
 * Builds the app's Compose navigation graph and the rules for moving around its back stack. Route
 * helpers turn launch targets, onboarding checkpoints and bottom-bar destinations into the route
 * strings registered here. NisaMedNavHost creates the session, auth and premium view models once,
 * outside any destination, and passes them or their State holders into destination composables
 * that build their own view models from the application's repositories. Session changes drive
 * navigation: losing a signed-in session resets to welcome, and a pending occurrence id opens its
 * dose detail once onboarding is complete. The NavHostController extensions near the end fix how
 * each kind of screen is pushed onto the back stack, for example replacing tabs, stacking review
 * screens or clearing the stack for checkpoints.
 */
package com.caldatia.app.navigation

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.entitlement.PremiumTrialUi
import com.caldatia.app.domain.family.FamilyScreenMode
import com.caldatia.app.domain.family.MedicationDetailNavigation
import com.caldatia.app.domain.launch.EarlyAccess
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.LaunchTarget
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.update.AppUpdateNotice
import com.caldatia.app.ui.account.AccountDeletedScreen
import com.caldatia.app.ui.account.DeleteAccountRoute
import com.caldatia.app.ui.adherence.AdherenceSummaryScreen
import com.caldatia.app.ui.adherence.AdherenceSummaryViewModel
import com.caldatia.app.ui.attention.AttentionListViewModel
import com.caldatia.app.ui.attention.DoseDetailScreen
import com.caldatia.app.ui.attention.DoseDetailViewModel
import com.caldatia.app.ui.attention.NeedsAttentionListScreen
import com.caldatia.app.ui.auth.AuthViewModel
import com.caldatia.app.ui.auth.ForgotPasswordScreen
import com.caldatia.app.ui.auth.LoginScreen
import com.caldatia.app.ui.auth.SignUpOptionsScreen
import com.caldatia.app.ui.auth.authErrorText
import com.caldatia.app.ui.dashboard.DashboardScreen
import com.caldatia.app.ui.dashboard.DashboardUiState
import com.caldatia.app.ui.dashboard.DashboardViewModel
import com.caldatia.app.ui.dashboard.MainDestination
import com.caldatia.app.ui.debug.BootDiagnosticsScreen
import com.caldatia.app.ui.family.FamilyCareScreen
import com.caldatia.app.ui.family.FamilyCareViewModel
import com.caldatia.app.ui.help.HelpSupportScreen
import com.caldatia.app.ui.history.HistoryScreen
import com.caldatia.app.ui.history.HistoryViewModel
import com.caldatia.app.ui.legal.TermsPrivacyScreen
import com.caldatia.app.ui.medication.AddMedicationScreen
import com.caldatia.app.ui.medication.AddMedicationViewModel
import com.caldatia.app.ui.medication.EditMedicationViewModel
import com.caldatia.app.ui.medication.MedicationDetailScreen
import com.caldatia.app.ui.medication.MedicationDetailViewModel
import com.caldatia.app.ui.medication.MedicationsScreen
import com.caldatia.app.ui.medication.MedicationsViewModel
import com.caldatia.app.ui.navigation.AppSideMenu
import com.caldatia.app.ui.navigation.LocalSimpleMode
import com.caldatia.app.ui.notification.NotificationPermissionScreen
import com.caldatia.app.ui.premium.PremiumScreen
import com.caldatia.app.ui.premium.PremiumTrialViewModel
import com.caldatia.app.ui.profile.ProfileHomeScreen
import com.caldatia.app.ui.profile.ProfileSetupScreen
import com.caldatia.app.ui.profile.ProfileSetupViewModel
import com.caldatia.app.ui.profile.rememberProfileImage
import com.caldatia.app.ui.reminder.VoiceRemindersScreen
import com.caldatia.app.ui.reminder.VoiceRemindersViewModel
import com.caldatia.app.ui.report.AdherenceReportScreen
import com.caldatia.app.ui.report.AdherenceReportViewModel
import com.caldatia.app.ui.review.NotificationsScreen
import com.caldatia.app.ui.review.SettingsScreen
import com.caldatia.app.ui.session.SessionViewModel
import com.caldatia.app.ui.success.SuccessScreen
import com.caldatia.app.ui.supply.RefillTrackerScreen
import com.caldatia.app.ui.supply.RefillTrackerViewModel
import com.caldatia.app.ui.supply.SupplyDetailsScreen
import com.caldatia.app.ui.supply.SupplyDetailsViewModel
import com.caldatia.app.ui.update.AppUpdateViewModel
import com.caldatia.app.ui.update.UpdateBrowser
import com.caldatia.app.ui.welcome.WelcomeScreen
import com.caldatia.app.variant.QaWelcome
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each string must match a route registered in NisaMedNavHost, because navigating to a route that
 * is not in the graph throws.
 */
fun LaunchTarget.route(): String = when (this) {
    LaunchTarget.Welcome -> "welcome"
    LaunchTarget.ProfileSetup -> "profile_setup"
    LaunchTarget.Notifications -> "notification_permission"
    LaunchTarget.Success -> "success"
    LaunchTarget.Dashboard -> "dashboard"
}

/**
 * COMPLETE maps to "dashboard", which openCheckpoint treats differently from the other checkpoints
 * by clearing the whole back stack instead of keeping welcome at the bottom.
 */
internal fun OnboardingCheckpoint.route(): String = when (this) {
    OnboardingCheckpoint.PROFILE -> "profile_setup"
    OnboardingCheckpoint.NOTIFICATIONS -> "notification_permission"
    OnboardingCheckpoint.SUCCESS -> "success"
    OnboardingCheckpoint.COMPLETE -> "dashboard"
}

/**
 * openOccurrenceId is acted on only when it is non-blank, the session is SignedIn and the
 * account's checkpoint is COMPLETE; after navigating, onOpenOccurrenceConsumed is called so the
 * caller can drop the id.
 */
@Composable
fun NisaMedNavHost(
    startDestination: String,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    openOccurrenceId: String? = null,
    onOpenOccurrenceConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The cast requires the composition to run inside a ComponentActivity; any other context
    // throws ClassCastException here.
    val hostActivity = context as ComponentActivity
    // Every view model factory in this file reads its repositories, scheduler or session flow from
    // this application instance.
    val application = hostActivity.applicationContext as NisaMedApplication
    // The graph keeps the first start destination it was composed with.
    val initialStartDestination = remember { startDestination }
    // These three view models are requested outside the NavHost, so they belong to the surrounding
    // ViewModelStoreOwner rather than to a back stack entry and survive navigation between
    // destinations.
    val sessionViewModel: SessionViewModel = viewModel(
        factory = SessionViewModel.Factory(
            authRepository = application.authRepository,
            profileRepository = application.profileRepository,
        ),
    )
    val authViewModel: AuthViewModel = viewModel(
        factory = AuthViewModel.Factory(application.authRepository),
    )
    val premiumViewModel: PremiumTrialViewModel = viewModel(
        factory = PremiumTrialViewModel.Factory(
            repository = application.entitlementRepository,
            sessions = application.authRepository.session,
        ),
    )
    // Collection runs only while the lifecycle is at least STARTED. The State holder itself is
    // passed to AppMainEntry so that the dashboard entry reads the value there.
    val premiumTrialState = premiumViewModel.ui.collectAsStateWithLifecycle()
    // sessionState is kept as a State for ProfileRoute, while the delegated session below serves
    // the reads inside this function.
    val sessionState = sessionViewModel.session.collectAsStateWithLifecycle()
    val session by sessionState
    // signedIn is null for both SignedOut and Unknown, so simpleMode is false and profileUserId is
    // null until an account is known.
    val signedIn = session as? AppSession.SignedIn
    val simpleMode = signedIn?.account?.simpleMode == true
    val profileUserId = signedIn?.account?.userId
    // produceState restarts whenever profileUserId changes. A null or blank id shows "Me";
    // otherwise the selector flow for that user is collected, and the producer scope is handed to
    // ProfileNameCollector.
    val currentProfileName = produceState(initialValue = "Me", key1 = profileUserId) {
        if (profileUserId.isNullOrBlank()) {
            value = "Me"
        } else {
            application.medicationRepository.observeSelector(profileUserId).collect(ProfileNameCollector(this))
        }
    }
    // Records that this composition has seen a SignedIn session. It uses plain remember, so the
    // flag starts false again if the composition is recreated.
    var hadAuthenticatedSession by remember { mutableStateOf(false) }
    // The MutableState is kept as an object, not only as a delegate, so the dose detail
    // destination can pass it to clearResolvedShadeNotification to read and update it.
    val shadeOccurrenceIdState = remember { mutableStateOf<String?>(null) }
    var shadeOccurrenceId by shadeOccurrenceIdState
    // The effect restarts on every session change. Welcome is only forced after a SignedIn value
    // was seen first, so a cold start that is SignedOut stays on its own start destination.
    LaunchedEffect(session) {
        when (session) {
            is AppSession.SignedIn -> hadAuthenticatedSession = true
            AppSession.SignedOut -> {
                // While account deletion holds the redirect, the effect returns with
                // hadAuthenticatedSession still true. DeleteAccountDestination releases the hold
                // and navigates to account_deleted itself.
                if (AccountDeletionNavigation.holdWelcomeRedirect) return@LaunchedEffect
                if (hadAuthenticatedSession) {
                    hadAuthenticatedSession = false
                    // Popping up to the graph id inclusively empties the whole back stack, so Back
                    // cannot return to screens of the signed-out account.
                    navController.navigate("welcome") {
                        popUpTo(navController.graph.id) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            AppSession.Unknown -> Unit
        }
    }
    // authViewModel is the same instance for the host's lifetime, so this collector starts once
    // and turns each auth navigation event into a navController call.
    LaunchedEffect(authViewModel) {
        authViewModel.navigation.collect(AuthNavigationCollector(navController))
    }
    // Screens read simple mode from here rather than through their parameters.
    CompositionLocalProvider(LocalSimpleMode provides simpleMode) {
    // initialStartDestination is used rather than startDestination, so a later parameter change
    // never swaps the start of an already built graph.
    NavHost(navController = navController, startDestination = initialStartDestination, modifier = modifier) {
        composable("welcome") {
            // remember(navController) keeps the same lambda instance across recompositions, so
            // WelcomeScreen does not see a new callback on every pass.
            val navigateToSignUp = remember(navController) {
                { navController.navigate("sign_up_options") }
            }
            val navigateToLogin = remember(navController) {
                { navController.navigate("login") { launchSingleTop = true } }
            }
            WelcomeScreen(
                onGetStarted = navigateToSignUp,
                onLogIn = navigateToLogin,
                QaWelcome.SHOW_PRODUCTION_SIGN_IN,
                { QaWelcome.Panel() },
            )
        }
        // The destination functions are AnimatedContentScope extensions because composable's
        // content lambda runs in that scope.
        composable("sign_up_options") { entry -> signUpOptionsDestination(authViewModel, navController, hostActivity, entry) }
        composable("login") { entry -> loginDestination(authViewModel, navController, hostActivity, entry) }
        composable("forgot_password") { entry -> forgotPasswordDestination(authViewModel, navController, entry) }
        composable("profile_setup") { entry -> profileSetupDestination(application, navController, entry) }
        // These helpers call composable themselves, so they register their routes directly on this
        // builder.
        NotificationPermissionEntry(sessionViewModel, navController)
        SuccessEntry(sessionViewModel, navController)
        PremiumRouteEntry(navController, premiumViewModel)
        composable("dashboard") {
            AppMainEntry(application, context, simpleMode, navController, sessionViewModel, currentProfileName, premiumTrialState)
        }
        // The medications view model is scoped to this back stack entry and is cleared when the
        // entry is popped.
        composable("medications") { entry ->
            val medicationsViewModel: MedicationsViewModel = viewModel(
                factory = MedicationsViewModel.Factory(
                    application.medicationRepository,
                    application.authRepository.session
                )
            )
            val medications by medicationsViewModel.medications.collectAsStateWithLifecycle()
            // The snackbar host is remembered per entry, so a deletion message is shown on this
            // tab's own host.
            val snackbarHostState = remember { SnackbarHostState() }
            // MedicationDetailContent sets "medicationDeleted" to true on this entry's
            // savedStateHandle before popping back here; until then getStateFlow yields false.
            val medicationDeletedState = entry.savedStateHandle
                .getStateFlow("medicationDeleted", false)
                .collectAsStateWithLifecycle()
            val medicationDeleted by medicationDeletedState
            // The effect reruns each time the flag flips. The entry and the flag's State are
            // passed along so the helper can act on the current value.
            LaunchedEffect(medicationDeleted) {
                showMedicationDeletedSnackbar(snackbarHostState, entry, medicationDeletedState)
            }

            // Sign out only calls the session view model; the session effect above then resets to
            // welcome when the session turns SignedOut after being SignedIn.
            AppSideMenu(
                profileName = currentProfileName.value,
                simpleMode = simpleMode,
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
                    onOpenMedication = { medicationId ->
                        navController.openMedicationDetail(medicationId)
                    },
                    onSelectTab = { destination ->
                        navController.openTab(destination.route())
                    },
                    onOpenMenu = openMenu,
                    onNotifications = { navController.openReview("notifications") },
                    snackbarHostState = snackbarHostState
                )
            }
        }
        // The profile name is passed as a State holder so it is read inside HistoryDestination
        // rather than here.
        composable("history") { entry ->
            HistoryDestination(application, simpleMode, navController, sessionViewModel, currentProfileName, entry)
        }
        composable("refill_tracker") { entry -> RefillTrackerRoute(application, navController, entry) }
        // The pattern declares medicationId as a string argument; openSupplyDetails builds
        // matching paths with RefillSupplyRoutes.destination.
        composable(
            RefillSupplyRoutes.PATTERN,
            arguments = listOf(navArgument("medicationId") { stringArgumentType() }),
        ) { entry -> SupplyDetailsRoute(application, navController, entry) }
        composable("notifications") { entry -> NotificationsDestination(navController, entry) }
        composable("family_profiles") { entry -> FamilySwitcherDestination(application, navController, entry) }
        composable("family_care") { entry -> FamilyManagerDestination(application, navController, entry) }
        composable("settings") { entry -> SettingsRoute(simpleMode, application, signedIn, navController, entry) }
        composable("profile") { entry -> ProfileRoute(application, navController, sessionState, entry) }
        composable("add_medication") { entry -> AddMedicationContent(application, navController, entry) }
        medicationDetailComposable(application, navController)
        editMedicationComposable(application, navController)
        composable("voice_reminders") { entry -> VoiceRemindersRoute(application, navController, entry) }
        composable("adherence_summary") { entry -> AdherenceSummaryRoute(application, navController, entry) }
        composable("help_support") { entry -> HelpSupportRoute(navController, entry) }
        composable("terms_privacy") { entry -> TermsPrivacyDestination(navController, entry) }
        composable("delete_account") { entry -> DeleteAccountDestination(application, navController, entry) }
        composable("account_deleted") { entry -> AccountDeletedDestination(navController, entry) }
        composable("boot_diagnostics") { entry -> BootDiagnosticsRoute(application, navController, entry) }
        // With no key, one report model exists per back stack entry and it resolves its subject
        // from the session flow.
        composable(NisaMedRoute.AdherenceReport) {
            val model = viewModel<AdherenceReportViewModel>(
                factory = AdherenceReportViewModel.Factory(
                    application = application,
                    repository = application.medicationRepository,
                    sessions = application.authRepository.session,
                ),
            )
            ReportDestination(model = model, controller = navController)
        }
        composable(
            NisaMedRoute.AdherenceReportSubject,
            arguments = listOf(
                navArgument("subjectId") {
                    // The argument is typed as a string, so getString below reads it directly; it
                    // is null only if the argument is absent.
                    type = NavType.StringType
                },
            ),
        ) { entry ->
            val subjectId = entry.arguments?.getString("subjectId")
            // The key is subjectId, so entries for different subjects never share a model even
            // under the same owner.
            val model = viewModel<AdherenceReportViewModel>(
                key = subjectId,
                factory = AdherenceReportViewModel.Factory(
                    application = application,
                    repository = application.medicationRepository,
                    sessions = application.authRepository.session,
                    explicitSubjectId = subjectId,
                ),
            )
            ReportDestination(model = model, controller = navController)
        }
        composable(NisaMedRoute.NeedsAttention) {
            val model = viewModel<AttentionListViewModel>(
                factory = AttentionListViewModel.Factory(
                    medicationRepository = application.medicationRepository,
                    sessions = application.authRepository.session,
                ),
            )
            val items by model.items.collectAsStateWithLifecycle()
            // Both callbacks are remembered with the controller as key, so they stay the same
            // instances across recompositions.
            NeedsAttentionListScreen(
                items = items,
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenDose = remember(navController) { OpenDoseDetailHandler(navController) },
            )
        }
        composable(
            route = NisaMedRoute.DoseDetail,
            arguments = listOf(
                navArgument("occurrenceId") {
                    type = NavType.StringType
                },
            ),
        ) { entry ->
            val occurrenceId = entry.arguments?.getString("occurrenceId").orEmpty()
            // A missing argument becomes "" through orEmpty, and the model is keyed by that id, so
            // each occurrence gets its own model.
            val model = viewModel<DoseDetailViewModel>(
                key = occurrenceId,
                factory = DoseDetailViewModel.Factory(
                    medicationRepository = application.medicationRepository,
                    sessions = application.authRepository.session,
                    occurrenceId = occurrenceId,
                ),
            )
            // The State holder is passed to clearResolvedShadeNotification so it reads the latest
            // detail state, not a value captured when the effect started.
            val detailState = model.state.collectAsStateWithLifecycle()
            val state by detailState
            // The effect restarts whenever missing or occurrenceId changes, so the reminder that
            // opened this detail loses its notification once the detail shows that dose.
            LaunchedEffect(
                state.missing,
                state.occurrenceId,
            ) {
                // shadeOccurrenceIdState is set by the open-occurrence effect at the end of
                // NisaMedNavHost just before it navigates here.
                clearResolvedShadeNotification(context, shadeOccurrenceIdState, detailState)
            }
            // Resolving a dose and pressing back both pop this entry and return to whatever opened
            // the detail.
            DoseDetailScreen(
                state = state,
                onBack = remember(navController) { { navController.popBackStack() } },
                onResolved = remember(navController) { { navController.popBackStack() } },
                onCorrect = remember(model) {
                    { target, onFinished -> model.correct(target, onFinished) }
                },
            )
        }
    }
    }
    // The effect is keyed on the id and the session, so an id that arrives before sign-in or
    // before onboarding completes is tried again each time the session changes.
    LaunchedEffect(openOccurrenceId, session) {
        val occurrenceId = openOccurrenceId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        val signedInSession = session as? AppSession.SignedIn ?: return@LaunchedEffect
        if (signedInSession.account.checkpoint != OnboardingCheckpoint.COMPLETE) return@LaunchedEffect
        // Suspends until the NavHost has published a back stack entry, because navigating before
        // the graph is set throws.
        navController.currentBackStackEntryFlow.first()
        // The id is stored before navigating so the dose detail's effect can match it against the
        // occurrence it shows.
        shadeOccurrenceId = occurrenceId
        navController.navigate("dose_detail/$occurrenceId") { launchSingleTop = true }
        // Called only after a successful navigate; every early return above leaves the id
        // unconsumed for a later run.
        onOpenOccurrenceConsumed()
    }
}

/**
 * The busy flag and the error text both come from the auth view model's sign-up state. fromLogin =
 * false marks Google sign-in as started from this screen rather than from login.
 */
@Composable
fun AnimatedContentScope.signUpOptionsDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    activity: ComponentActivity,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val signUp by authViewModel.signUp.collectAsStateWithLifecycle()
    SignUpOptionsScreen(
        onBack = { navController.popBackStack() },
        onLogIn = { navController.navigate("login") { launchSingleTop = true } },
        onCreateAccount = CreateAccountHandler(authViewModel),
        onContinueWithGoogle = { authViewModel.signInWithGoogle(activity, fromLogin = false) },
        isBusy = signUp.isBusy,
        formError = signUp.error?.let { authErrorText(it) },
    )
}

/**
 * The login state drives busy and error the same way, and Google sign-in from here passes
 * fromLogin = true.
 */
@Composable
fun AnimatedContentScope.loginDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    activity: ComponentActivity,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val login by authViewModel.login.collectAsStateWithLifecycle()
    LoginScreen(
        onBack = { navController.popBackStack() },
        onContinueWithGoogle = { authViewModel.signInWithGoogle(activity, fromLogin = true) },
        onForgotPassword = { navController.navigate("forgot_password") { launchSingleTop = true } },
        onCreateAccount = {
            // Return to an existing sign-up options entry if one is on the back stack.
            if (!navController.popBackStack("sign_up_options", inclusive = false)) {
                // popBackStack returns false when no sign_up_options entry exists, for example
                // when login was opened straight from welcome, so a new entry is pushed.
                navController.navigate("sign_up_options") { launchSingleTop = true }
            }
        },
        onLogIn = SignInWithEmailHandler(authViewModel),
        isBusy = login.isBusy,
        formError = login.error?.let { authErrorText(it) },
    )
}

/**
 * Busy, error and reset-sent flags are all read from one collected forgot state.
 */
@Composable
fun AnimatedContentScope.forgotPasswordDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val forgot by authViewModel.forgot.collectAsStateWithLifecycle()
    // resetSent comes from the same forgot state as busy and error, so all three change
    // together.
    ForgotPasswordScreen(
        onBack = { navController.popBackStack() },
        onSendReset = sendPasswordResetAction(authViewModel),
        isBusy = forgot.isBusy,
        formError = forgot.error?.let { authErrorText(it) },
        resetSent = forgot.resetEmailSent,
    )
}

/**
 * The profile setup view model is scoped to this entry and gets only the profile repository.
 */
@Composable
fun AnimatedContentScope.profileSetupDestination(
    app: NisaMedApplication,
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val viewModel: ProfileSetupViewModel = viewModel(
        factory = ProfileSetupViewModel.Factory(app.profileRepository),
    )
    ProfileSetupScreen(
        onBack = { navController.profileSetupBack() },
        onContinue = { navController.profileSetupDone() },
        viewModel = viewModel,
    )
}

/**
 * Back from the first onboarding step. At the start destination there is nothing to return to,
 * so it stays.
 */
private fun NavHostController.profileSetupBack() {
    // navigateUp returns false and does nothing when the current destination is the graph's start,
    // whereas popBackStack would remove it and leave the host empty.
    navigateUp()
}

/**
 * The saved profile moves onboarding on to its notification checkpoint.
 */
private fun NavHostController.profileSetupDone() {
    // openCheckpoint keeps welcome at the bottom for non-dashboard routes, so the stack becomes
    // welcome followed by notification_permission.
    openCheckpoint(OnboardingCheckpoint.NOTIFICATIONS.route())
}

private fun popBack(navController: NavHostController) {
    navController.popBackStack()
}

private fun navigateToNotificationPermission(navController: NavHostController) {
    navController.navigate("notification_permission") { launchSingleTop = true }
}

/**
 * Acknowledgement happens in NotificationPermissionRoute; this lambda only runs afterwards and
 * moves on to success without duplicating a success entry on top.
 */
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
    // The screen text comes from EarlyAccess, and both exit buttons simply pop back to the
    // previous screen.
    val copy = EarlyAccess.screenCopy()
    PremiumScreen(
        copy = copy,
        earlyAccess = EarlyAccess.ACTIVE,
        onSkip = { popBackFromPremium(navController) },
        onStartFreeTrial = { },
        onMaybeLater = { popBackFromPremiumTrial(navController) },
    )
}

private fun popBackFromPremium(navController: NavHostController) {
    navController.popBackStack()
}

private fun popBackFromPremiumTrial(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * The coroutine scope is tied to this destination's composition, so leaving the screen cancels an
 * unfinished completion.
 */
private fun NavGraphBuilder.SuccessEntry(
    viewModel: SessionViewModel,
    controller: NavHostController,
) = composable("success") {
    val scope = rememberCoroutineScope()
    // Plain remember, so the guard resets only when the success destination leaves composition.
    val entering = remember { mutableStateOf(false) }

    SuccessScreen {
        // Ignore repeated taps while the session is being finished.
        if (entering.value) return@SuccessScreen
        // The flag is set before the coroutine starts, so a second tap in the same frame already
        // sees it. It is handed to completeOnboardingAndNavigate along with the session model.
        entering.value = true
        scope.launch {
            completeOnboardingAndNavigate(viewModel, controller, entering)
        }
    }
}

/**
 * Builds the dashboard and app update view models in the dashboard entry's scope and passes State
 * holders down, so dashboardContent reads the values during its own composition.
 */
@Composable
private fun AppMainEntry(
    application: NisaMedApplication,
    context: Context,
    simpleMode: Boolean,
    controller: NavHostController,
    sessionViewModel: SessionViewModel,
    profileNameState: State<String>,
    premiumTrialState: State<PremiumTrialUi>,
) {
    val medicationRepository = application.medicationRepository
    val authRepository = application.authRepository
    // The dashboard model gets the medication repository and the session flow, so its state
    // follows the signed-in user.
    val dashboardFactory = DashboardViewModel.Factory(medicationRepository, authRepository.session)
    val dashboardModel = viewModel<DashboardViewModel>(factory = dashboardFactory)
    val dashboardState = dashboardModel.state.collectAsStateWithLifecycle()
    // The same ComponentActivity cast as in the host applies; any other context throws.
    val activity = context as ComponentActivity
    val updateAppContext = activity.applicationContext
    // The factory receives the application context, so the update model, which outlives a
    // recreated activity, holds no activity reference.
    val appUpdateFactory = AppUpdateViewModel.Factory(updateAppContext)
    val appUpdateModel = viewModel<AppUpdateViewModel>(factory = appUpdateFactory)
    val updateNotice = appUpdateModel.notice.collectAsStateWithLifecycle()
    // Reading value here makes this composable recompose whenever the profile name changes.
    val profileName = profileNameState.value
    // Every menu entry opens a single-top review screen through a helper, and sign out goes
    // through the session view model.
    AppSideMenu(
        profileName = profileName,
        simpleMode = simpleMode,
        onProfile = { openProfileReview(controller) },
        onFamilyProfiles = { openFamilyProfilesReview(controller) },
        onSettings = { openSettingsReview(controller) },
        onHelpSupport = { openHelpReview(controller) },
        onTermsPrivacy = { openTermsReview(controller) },
        onSignOut = { signOutAction(sessionViewModel) },
    ) { onMenu -> dashboardContent(controller, dashboardState, updateNotice, context, appUpdateModel, premiumTrialState, onMenu) }
}

// Dashboard content, wiring its actions to navigation and the update flow.
@Composable
private fun dashboardContent(
    controller: NavHostController,
    dashboardState: State<DashboardUiState>,
    updateState: State<AppUpdateNotice?>,
    context: Context,
    updateViewModel: AppUpdateViewModel,
    premiumTrialState: State<PremiumTrialUi>,
    openMenu: () -> Unit,
) {
    // Each field is read through dashboardState.value during composition, so any change to the
    // dashboard state recomposes this screen with the new values.
    DashboardScreen(
        upcomingMedicineName = dashboardState.value.upcomingName,
        upcomingDosage = dashboardState.value.upcomingDosage,
        upcomingWhen = dashboardState.value.upcomingWhen,
        upcomingRelative = dashboardState.value.upcomingRelative,
        missedCount = dashboardState.value.missedCount,
        missedMedicineName = dashboardState.value.missedName,
        missedDateTime = dashboardState.value.missedWhen,
        onAddMedicineClick = { controller.openAddMedication() },
        onMoreOptionsClick = {},
        onNotificationsClick = {
            controller.openReview("notifications")
        },
        onVoiceRemindersClick = {
            controller.openReview("voice_reminders")
        },
        onAdherenceClick = {
            controller.openReview("adherence_report")
        },
        adherence = dashboardState.value.adherence,
        onFamilyCareClick = {
            controller.openReview("family_care")
        },
        onRefillTrackerClick = {
            controller.openReview("refill_tracker")
        },
        onHistoryClick = {
            controller.openTab("history")
        },
        attentionCount = dashboardState.value.attentionCount,
        attentionClock = dashboardState.value.attentionClock,
        onAttentionClick = {
            val occurrenceId = dashboardState.value.attentionOccurrenceId
            if (dashboardState.value.attentionCount == 1 && !occurrenceId.isNullOrBlank()) {
                // The shortcut applies only to exactly one attention item with a usable id. For
                // example, count 1 with id "a1" opens dose_detail/a1, while count 3, or count 1
                // with a blank id, opens the needs_attention list.
                controller.openDoseDetail(occurrenceId)
            } else {
                controller.openReview("needs_attention")
            }
        },
        onBottomNavigateTo = { controller.openTab(it.route()) },
        onOpenMenu = openMenu,
        showSetUpHeader = dashboardState.value.hasRelevantReminders,
        premiumBanner = EarlyAccess.dashboardBanner(premiumTrialState.value.banner),
        availableUpdate = updateState.value,
        onDownloadUpdate = {
            updateState.value?.downloadUrl?.let { url ->
                UpdateBrowser.open(context, url)
            }
        },
        onLaterUpdate = { updateViewModel.later() },
    )
}

/**
 * These helpers all use openReview, so each one pushes its screen with launchSingleTop on top of
 * the dashboard.
 */
private fun openProfileReview(controller: NavHostController) = controller.openReview("profile")

private fun openFamilyProfilesReview(controller: NavHostController) = controller.openReview("family_profiles")

private fun openSettingsReview(controller: NavHostController) = controller.openReview("settings")

private fun openHelpReview(controller: NavHostController) = controller.openReview("help_support")

private fun openTermsReview(controller: NavHostController) = controller.openReview("terms_privacy")

private fun signOutAction(model: SessionViewModel) = model.signOut()

// History destination of the navigation host: the history screen inside the side menu,
// with the callbacks that open the other destinations.
@Composable
private fun AnimatedContentScope.HistoryDestination(
    application: NisaMedApplication,
    simpleMode: Boolean,
    navController: NavHostController,
    sessionViewModel: SessionViewModel,
    profileNameState: State<String>,
    backStackEntry: NavBackStackEntry,
) {
    // The history model is scoped to this entry and follows the session flow for the current user.
    val historyViewModel: HistoryViewModel = viewModel(
        factory = HistoryViewModel.Factory(
            application.medicationRepository,
            application.authRepository.session,
        ),
    )
    // collectAsStateWithLifecycle stops collecting while the entry's lifecycle is below STARTED.
    val entries by historyViewModel.entries.collectAsStateWithLifecycle()
    // Reading the name here recomposes this destination whenever it changes, keeping the side
    // menu's profile name current.
    val profileName by profileNameState

    AppSideMenu(
        profileName,
        simpleMode,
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
            OpenDoseDetailHandler(navController),
            openMenu,
            { navController.openReview("notifications") },
        )
    }
}

@Composable
private fun AnimatedContentScope.ProfileRoute(
    nisaMedApp: NisaMedApplication,
    controller: NavHostController,
    sessionState: State<AppSession>,
    backStackEntry: NavBackStackEntry,
) {
    // account is null unless the session is SignedIn, and every field read below falls back when
    // it is.
    val account = (sessionState.value as? AppSession.SignedIn)?.account
    val scope = rememberCoroutineScope()
    // Bumped after the photo changes so the profile image is reloaded.
    val photoVersion = remember { mutableIntStateOf(0) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // A blank or missing preferred name shows "Your profile". Contact prefers a non-blank email,
    // then a non-blank phone, and is otherwise null.
    val name = account?.preferredName?.takeIf { it.isNotBlank() } ?: "Your profile"
    val contact = account?.email?.takeIf { it.isNotBlank() }
        ?: account?.phone?.takeIf { it.isNotBlank() }
    // photoVersion is passed as an input, so bumping it yields a fresh image even when photoPath
    // is unchanged.
    val photo = rememberProfileImage(account?.photoPath, photoVersion.intValue)
    val message = statusMessage.value
    // Keyed on scope and app, so the same lambda survives recompositions; the save runs in this
    // route's scope and is cancelled if the route leaves composition.
    val onPhotoPicked: (ByteArray) -> Unit = remember(scope, nisaMedApp) {
        { jpeg ->
            scope.launch {
                // The helper gets both state holders so it can report a status message and bump
                // photoVersion.
                saveCroppedPhotoAndReport(nisaMedApp, jpeg, statusMessage, photoVersion)
            }
        }
    }
    val onRemovePhoto: () -> Unit = remember(scope, nisaMedApp) {
        {
            scope.launch {
                removePhotoAndReport(nisaMedApp, statusMessage, photoVersion)
            }
        }
    }
    // No keys are needed because statusMessage is the same remembered state for the life of this
    // route.
    val onPhotoError: () -> Unit = remember {
        { statusMessage.value = "Couldn't use that photo. Try another." }
    }
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Boot diagnostics are only reachable in debuggable builds.
    val onOpenBootDiagnostics: (() -> Unit)? =
        if ((nisaMedApp.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The debuggable flag is fixed for the process, so this remember call is made either
            // on every composition or on none, which keeps composition order stable.
            remember(controller) { { controller.navigate("boot_diagnostics") } }
        } else {
            null
        }
    // Arguments are positional, so their order must match ProfileHomeScreen's parameter list.
    ProfileHomeScreen(
        name,
        contact,
        photo,
        message,
        onPhotoPicked,
        onRemovePhoto,
        onPhotoError,
        onBack,
        onOpenBootDiagnostics,
    )
}

@Composable
private fun AnimatedContentScope.BootDiagnosticsRoute(
    nisaMedApp: NisaMedApplication,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The screen receives the application instance itself, not a view model.
    BootDiagnosticsScreen(
        application = nisaMedApp,
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable
private fun AnimatedContentScope.SettingsRoute(
    simpleMode: Boolean,
    nisaMedApp: NisaMedApplication,
    signedIn: AppSession.SignedIn?,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The simple mode write runs in this route's scope and is cancelled if settings leaves
    // composition before it completes.
    val scope = rememberCoroutineScope()
    // signedInAs prefers a non-blank email, then a non-blank phone, and is null when signed out.
    SettingsScreen(
        simpleMode = simpleMode,
        onSimpleModeChange = remember(scope, nisaMedApp) {
            { enabled: Boolean ->
                scope.launch { setSimpleModeQuietly(nisaMedApp, enabled) }
                // The explicit Unit makes the lambda return Unit instead of the Job from launch,
                // matching a (Boolean) -> Unit callback.
                Unit
            }
        },
        signedInAs = signedIn?.account?.email
            ?.takeIf { it.isNotBlank() }
            ?: signedIn?.account?.phone?.takeIf { it.isNotBlank() },
        onBack = remember(controller) { { controller.popBackStack() } },
        onDeleteAccount = remember(controller) { { controller.navigate("delete_account") } },
    )
}

@Composable
private fun AnimatedContentScope.HelpSupportRoute(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Help is a plain screen whose only action is popping back.
    HelpSupportScreen(
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

// Composable destinations for the terms, account deletion, notifications and family screens,
// each with its navigation callbacks.
@Composable
private fun TermsPrivacyDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // popBackStack returns Boolean; the trailing Unit turns the lambda into () -> Unit, the same
    // pattern used by the destinations below.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    TermsPrivacyScreen(onBack = onBack)
}

@Composable
private fun DeleteAccountDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // The redirect hold is released first, then account_deleted replaces the whole back stack, so
    // the session effect's welcome redirect is skipped in favour of this screen.
    val onAccountDeleted = remember(controller) {
        {
            AccountDeletionNavigation.holdWelcomeRedirect = false
            // Clear the whole back stack so the user cannot return into the deleted account
            controller.navigate("account_deleted") {
                // Inclusive popUpTo on the graph id removes every entry, so account_deleted
                // becomes the only screen.
                popUpTo(controller.graph.id) { inclusive = true }
            }
            Unit
        }
    }
    val onHelp = remember(controller) {
        {
            // Help and terms are pushed on top of deletion, so popping them returns to the
            // deletion screen.
            controller.navigate("help_support")
            Unit
        }
    }
    val onTerms = remember(controller) {
        {
            controller.navigate("terms_privacy")
            Unit
        }
    }
    DeleteAccountRoute(
        application = application,
        onBack = onBack,
        onDeleted = onAccountDeleted,
        onHelp = onHelp,
        onPrivacy = onTerms,
    )
}

@Composable
private fun AccountDeletedDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // Continuing resets to welcome with an emptied back stack, the same way the sign-out redirect
    // does.
    val onBack = remember(controller) {
        {
            controller.navigate("welcome") {
                popUpTo(controller.graph.id) { inclusive = true }
            }
            Unit
        }
    }
    AccountDeletedScreen(onContinue = onBack)
}

@Composable
private fun NotificationsDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    NotificationsScreen(onBack = onBack)
}

/**
 * The switcher and manager destinations differ only in FamilyScreenMode; both open a subject's
 * report at adherence_report_subject/ followed by the raw subject id.
 */
@Composable
private fun FamilySwitcherDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val mode = FamilyScreenMode.Switcher
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onSubjectSelected = remember(controller) {
        { subjectId: String ->
            controller.navigate("adherence_report_subject/" + subjectId)
            Unit
        }
    }
    FamilyDestination(
        application = application,
        mode = mode,
        onBack = onBack,
        onOpenReport = onSubjectSelected,
    )
}

/**
 * Manager mode shares FamilyDestination and the report callback with the switcher.
 */
@Composable
private fun FamilyManagerDestination(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val mode = FamilyScreenMode.Manager
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onSubjectSelected = remember(controller) {
        { subjectId: String ->
            controller.navigate("adherence_report_subject/" + subjectId)
            Unit
        }
    }
    FamilyDestination(
        application = application,
        mode = mode,
        onBack = onBack,
        onOpenReport = onSubjectSelected,
    )
}

@Composable
internal fun AnimatedContentScope.RefillTrackerRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // The refill model is scoped to this entry and reads the medication repository for the
    // signed-in session.
    val model: RefillTrackerViewModel =
        viewModel(
            factory = RefillTrackerViewModel.Factory(
                repository = application.medicationRepository,
                sessions = application.authRepository.session
            )
        )
    val rows by model.rows.collectAsStateWithLifecycle()

    // Quantity updates go straight to the model along with the caller's onResult callback, and
    // opening a row pushes that medication's supply details.
    RefillTrackerScreen(
        rows = rows,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenMedication =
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
    // The model is scoped to this back stack entry, so each supply details entry builds its own
    // model with its own medicationId.
    val model: SupplyDetailsViewModel =
        viewModel(
            factory = SupplyDetailsViewModel.Factory(
                medicationId = medicationId,
                repository = application.medicationRepository,
                sessions = application.authRepository.session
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
    // The voice reminders model receives the application and the session flow; its enabled flag
    // drives the switch.
    val model: VoiceRemindersViewModel =
        viewModel(
            factory = VoiceRemindersViewModel.Factory(
                application = application,
                sessions = application.authRepository.session
            )
        )
    val enabled by model.enabled.collectAsStateWithLifecycle()

    VoiceRemindersScreen(
        enabled = enabled,
        onEnabledChange = remember(model) { VoiceRemindersEnabledHandler(model) },
        onBack = remember(controller) { { controller.popBackStack() } }
    )
}

@Composable
internal fun AnimatedContentScope.AdherenceSummaryRoute(
    application: NisaMedApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // The summary model reads medications for the current session and is cleared when this entry
    // is popped.
    val model: AdherenceSummaryViewModel =
        viewModel(
            factory = AdherenceSummaryViewModel.Factory(
                medicationRepository = application.medicationRepository,
                sessions = application.authRepository.session
            )
        )
    val summary by model.summary.collectAsStateWithLifecycle()

    AdherenceSummaryScreen(
        summary = summary,
        onBack = remember(controller) { { controller.popBackStack() } }
    )
}

/**
 * Shared by navArgument blocks that only need a string type, as in the supply details route.
 */
internal fun NavArgumentBuilder.stringArgumentType() {
    type = NavType.StringType
}

@Composable
private fun AddMedicationContent(
    application: NisaMedApplication,
    controller: NavHostController,
    navBackStackEntry: NavBackStackEntry,
) {
    // The factory receives a suspend function rather than an id, so the profile id is looked up
    // each time the model invokes it; remember keeps one function instance per application.
    val currentProfileId = remember(application) { suspend { application.addMedicationUserId() } }
    val addViewModel = viewModel<AddMedicationViewModel>(
        factory = AddMedicationViewModel.Factory(
            application.medicationRepository,
            application.reminderScheduler,
            currentProfileId,
            application.authRepository.session,
        ),
    )
    AddMedicationScreen(
        onBack = { controller.popBackStack() },
        onClose = { controller.popBackStack() },
        editor = addViewModel,
    )
}

/**
 * Registers the detail route with medicationId typed as a string, and delegates rendering to
 * MedicationDetailContent.
 */
private fun NavGraphBuilder.medicationDetailComposable(
    application: NisaMedApplication,
    controller: NavHostController,
) {
    composable(
        route = NisaMedRoute.MedicationDetail,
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
    // A missing argument becomes "", and the model is then built for an empty id.
    val medicationId = navBackStackEntry.arguments?.getString("medicationId").orEmpty()
    // As in the add screen, the profile id is supplied lazily through a remembered suspend
    // function.
    val currentProfileId = remember(application) { suspend { application.detailUserId() } }
    val detailViewModel = viewModel<MedicationDetailViewModel>(
        factory = MedicationDetailViewModel.Factory(
            medicationId = medicationId,
            repository = application.medicationRepository,
            reminderScheduler = application.reminderScheduler,
            sessions = application.authRepository.session,
            currentProfileId = currentProfileId,
        ),
    )
    // Edit passes the same medicationId to the edit route, and an unavailable medication simply
    // pops back.
    MedicationDetailScreen(
        viewModel = detailViewModel,
        onBack = { controller.popBackStack() },
        onEdit = { openEditMedication(controller, medicationId) },
        onDeleted = {
            // Return to the medications tab with a deletion flag when it is on the back stack,
            // otherwise just go back one screen.
            when (
                MedicationDetailNavigation.exit(
                    medicationsOnBackStack = runCatching {
                        // getBackStackEntry throws IllegalArgumentException when the route is not
                        // on the back stack, so runCatching turns its presence into a Boolean for
                        // exit.
                        controller.getBackStackEntry("medications")
                    }.isSuccess,
                )
            ) {
                MedicationDetailNavigation.DeleteExit.MEDICATIONS_TAB -> {
                    // The flag is written before popping, so the medications entry's getStateFlow
                    // already sees true when it comes back to the top.
                    controller.getBackStackEntry("medications")
                        .savedStateHandle["medicationDeleted"] = true
                    // inclusive = false keeps the medications entry and removes everything above
                    // it, including this detail.
                    controller.popBackStack("medications", inclusive = false)
                }
                // Reached when medications is not on the back stack, for example when the detail
                // was opened from elsewhere.
                MedicationDetailNavigation.DeleteExit.PREVIOUS_SCREEN -> controller.popBackStack()
            }
        },
        onUnavailable = { controller.popBackStack() },
    )
}

/**
 * The edit route takes medicationId as a string argument like the detail route.
 */
private fun NavGraphBuilder.editMedicationComposable(
    application: NisaMedApplication,
    controller: NavHostController,
) {
    composable(
        route = NisaMedRoute.EditMedication,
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
    // The add screen is reused with EditMedicationViewModel as its editor and with edit-specific
    // title, subtitle and button label.
    val medicationId = navBackStackEntry.arguments?.getString("medicationId").orEmpty()
    // The profile id again comes from a remembered suspend function on the application.
    val currentProfileId = remember(application) { suspend { application.editUserId() } }
    val editViewModel = viewModel<EditMedicationViewModel>(
        factory = EditMedicationViewModel.Factory(
            medicationId,
            application.medicationRepository,
            application.reminderScheduler,
            currentProfileId,
        ),
    )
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
 * Maps bottom-bar destinations to routes used with openTab; TODAY is the dashboard.
 */
private fun MainDestination.route(): String = when (this) {
    MainDestination.TODAY -> "dashboard"
    MainDestination.MEDICATIONS -> "medications"
    MainDestination.HISTORY -> "history"
}

@Composable
private fun ReportDestination(
    model: AdherenceReportViewModel,
    controller: NavHostController,
) {
    // Every report action is bound by method reference, so the screen calls the model directly.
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
        onSave = model::saveTo,
        onShare = model::share,
        onNoticeShown = model::consumeNotice,
    )
}

/**
 * Standard tab switching: everything above dashboard is popped with its state saved, and the
 * chosen tab's saved state is restored. For example, a stack of dashboard, medications and
 * medication_detail becomes dashboard and history after opening history, and reopening medications
 * restores its detail.
 */
private fun NavHostController.openTab(route: String) {
    navigate(route) {
        popUpTo("dashboard") { saveState = true }
        // launchSingleTop stops a second tap on the current tab from pushing a duplicate entry.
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
    // One factory covers both family modes; the model is scoped to the current entry, so the
    // switcher and manager routes each get their own instance.
    val factory = FamilyCareViewModel.Factory(
        repository = application.medicationRepository,
        sessions = application.authRepository.session,
        reminderScheduler = application.reminderScheduler,
    )
    val model: FamilyCareViewModel = viewModel(factory = factory)
    FamilyCareScreen(
        viewModel = model,
        mode = mode,
        onBack = onBack,
        onOpenReport = onOpenReport,
    )
}

/**
 * launchSingleTop keeps a repeated tap from stacking a second add screen on top of the first.
 */
private fun NavHostController.openAddMedication() {
    navigate("add_medication") { launchSingleTop = true }
}

private fun NavHostController.openMedicationDetail(medicationId: String) {
    // The id is inserted into the path as is and read back through the medicationId argument.
    navigate("medication_detail/$medicationId") { launchSingleTop = true }
}

private fun NavHostController.openSupplyDetails(medicationId: String) {
    navigate(RefillSupplyRoutes.destination(medicationId)) { launchSingleTop = true }
}

/**
 * The edit screen is pushed above the detail, so popping it returns to the detail.
 */
private fun openEditMedication(navController: NavHostController, medicationId: String) {
    navController.navigate("edit_medication/$medicationId") { launchSingleTop = true }
}

/**
 * Internal so that code outside this file can open a dose detail with the same single-top rule.
 */
internal fun NavHostController.openDoseDetail(occurrenceId: String) {
    navigate("dose_detail/$occurrenceId") { launchSingleTop = true }
}

/**
 * Review screens stack on top of whatever is showing; launchSingleTop only prevents an identical
 * route from being pushed twice in a row.
 */
private fun NavHostController.openReview(route: String) {
    navigate(route) { launchSingleTop = true }
}

/**
 * The chosen back stack shape depends on the checkpoint route.
 */
internal fun NavHostController.openCheckpoint(route: String) {
    if (route == "dashboard") {
        navigate(route) {
            // Reaching dashboard empties the back stack, so Back from the dashboard cannot return
            // into onboarding.
            popUpTo(graph.id) { inclusive = true }
            launchSingleTop = true
        }
    } else {
        navigate(route) {
            // Other checkpoints keep welcome and drop the screens above it, so from welcome,
            // profile_setup, openCheckpoint("success") leaves welcome and success.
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
    // The flag is never reset, so once a tap is accepted this screen ignores further taps until it
    // leaves composition.
    val inFlight = remember { mutableStateOf(false) }
    // Only the first tap acknowledges; later taps are ignored.
    fun continueNext() {
        if (inFlight.value) return
        inFlight.value = true
        scope.launch {
            // A failed acknowledgement is caught, so onboarding still advances to the next screen.
            runCatching { sessionViewModel.acknowledgeNotifications() }
            // onFinished runs after the acknowledgement attempt ends, whether it succeeded or
            // failed.
            onFinished()
        }
    }
    // Continue and Not now lead to the same acknowledgement and navigation.
    NotificationPermissionScreen(
        onContinue = { continueNext() },
        onNotNow = { continueNext() },
    )
}
