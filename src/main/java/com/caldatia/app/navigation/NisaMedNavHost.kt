package com.caldatia.app.navigation

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.LaunchTarget
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.ui.auth.AuthViewModel
import com.caldatia.app.ui.premium.PremiumTrialViewModel
import com.caldatia.app.ui.session.SessionViewModel
import kotlinx.coroutines.flow.first

fun LaunchTarget.route(): String = when (this) {
    LaunchTarget.Welcome -> "welcome"
    LaunchTarget.ProfileSetup -> "profile_setup"
    LaunchTarget.Notifications -> "notification_permission"
    LaunchTarget.Success -> "success"
    LaunchTarget.Dashboard -> "dashboard"
}

/**
 * These routes must match the route strings LaunchTarget.route() uses; COMPLETE leads to the
 * dashboard.
 */
private fun OnboardingCheckpoint.route(): String = when (this) {
    OnboardingCheckpoint.PROFILE -> "profile_setup"
    OnboardingCheckpoint.NOTIFICATIONS -> "notification_permission"
    OnboardingCheckpoint.SUCCESS -> "success"
    OnboardingCheckpoint.COMPLETE -> "dashboard"
}

@Composable
fun NisaMedNavHost(
    startDestination: String,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    openOccurrenceId: String? = null,
    onOpenOccurrenceConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Throws if this is hosted outside a ComponentActivity.
    val hostActivity = context as ComponentActivity
    val application = hostActivity.applicationContext as NisaMedApplication
    // The graph keeps the first start destination it was composed with.
    val initialStartDestination = remember { startDestination }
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
            entitlementRepository = application.entitlementRepository,
            session = application.authRepository.session,
        ),
    )
    val uiState = premiumViewModel.ui.collectAsStateWithLifecycle()
    val sessionState = sessionViewModel.session.collectAsStateWithLifecycle()
    val session by sessionState
    val signedIn = session as? AppSession.SignedIn
    val simpleMode = signedIn?.account?.simpleMode == true
    val profileUserId = signedIn?.account?.userId
    // Restarts when the user id changes. It falls back to "Me" when signed out, when there is no
    // current profile or when the name is blank.
    val currentProfileName = produceState(initialValue = "Me", key1 = profileUserId) {
        if (profileUserId.isNullOrBlank()) {
            value = "Me"
        } else {
            application.medicationRepository.observeSelector(profileUserId).collect { selector ->
                value = selector.currentProfile?.displayName?.takeIf(String::isNotBlank) ?: "Me"
            }
        }
    }
    var hadAuthenticatedSession by remember { mutableStateOf(false) }
    val shadeOccurrenceIdState = remember { mutableStateOf<String?>(null) }
    var shadeOccurrenceId by shadeOccurrenceIdState
    LaunchedEffect(session) {
        when (session) {
            is AppSession.SignedIn -> hadAuthenticatedSession = true
            // Redirects only after a signed-in session was seen, so a cold start that is signed
            // out stays on its start destination.
            AppSession.SignedOut -> {
                // While account deletion holds the redirect, the flag is left set, so a later
                // SignedOut still redirects.
                if (AccountDeletionNavigation.holdWelcomeRedirect) return@LaunchedEffect
                if (hadAuthenticatedSession) {
                    hadAuthenticatedSession = false
                    navController.navigate("welcome") {
                        // Pops the whole graph so Back cannot return to signed-in screens.
                        popUpTo(navController.graph.id) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            AppSession.Unknown -> Unit
        }
    }
    LaunchedEffect(authViewModel) {
        authViewModel.navigation.collect { navigation ->
            navController.navigate(navigation.checkpoint.route())
        }
    }
    NavHost(navController = navController, startDestination = initialStartDestination, modifier = modifier) {
    navGraph(
                navController, authViewModel, hostActivity, application, sessionViewModel,
                premiumViewModel, uiState, context, simpleMode, currentProfileName, sessionState, signedIn, shadeOccurrenceIdState, this,
            )
        }
    // Keyed on session too, so a pending occurrence id waits for sign-in and a COMPLETE
    // checkpoint, then opens once the session qualifies.
    LaunchedEffect(openOccurrenceId, session) {
        val occurrenceId = openOccurrenceId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        val account = session as? AppSession.SignedIn ?: return@LaunchedEffect
        if (account.account.checkpoint != OnboardingCheckpoint.COMPLETE) return@LaunchedEffect
        // Suspends until the NavHost has a back stack entry, so the navigate below does not run
        // before the graph is set.
        navController.currentBackStackEntryFlow.first()
        shadeOccurrenceId = occurrenceId
        navController.navigate("dose_detail/$occurrenceId") { launchSingleTop = true }
        // Clearing the id upstream keeps the same dose detail from opening again when the session
        // changes.
        onOpenOccurrenceConsumed()
    }
}
