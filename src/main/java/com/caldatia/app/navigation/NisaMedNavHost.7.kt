package com.caldatia.app.navigation

import android.content.pm.ApplicationInfo
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.ui.debug.BootDiagnosticsScreen
import com.caldatia.app.ui.help.HelpSupportScreen
import com.caldatia.app.ui.profile.ProfileHomeScreen
import com.caldatia.app.ui.profile.rememberProfileImage
import com.caldatia.app.ui.review.SettingsScreen
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.ProfileRoute(
    nisaMedApp: NisaMedApplication,
    controller: NavHostController,
    sessionState: State<AppSession>,
    backStackEntry: NavBackStackEntry,
) {
    // Any session that isn't SignedIn gives a null account, so name, contact and photo all fall
    // back.
    val account = (sessionFromState(sessionState) as? AppSession.SignedIn)?.account
    val scope = rememberCoroutineScope()
    // Bumped after the photo changes so the profile image is reloaded.
    val photoVersion = remember { mutableIntStateOf(0) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val name = account?.preferredName?.takeIf { it.isNotBlank() } ?: "Your profile"
    // Email is preferred over phone, and a blank value counts as missing. Contact is null when
    // both are missing.
    val contact = account?.email?.takeIf { it.isNotBlank() }
        ?: account?.phone?.takeIf { it.isNotBlank() }
    val photo = rememberProfileImage(account?.photoPath, photoVersion.intValue)
    val message = statusMessage.value
    // Keyed on scope and nisaMedApp so the callback keeps the same identity across recompositions.
    // The state holders it captures are remembered, so capturing them stays valid.
    val onPhotoPicked: (ByteArray) -> Unit = remember(scope, nisaMedApp) {
        { jpeg ->
            scope.launch {
                // The message is cleared and photoVersion bumped only after the update returns, so
                // the image reloads only once the stored photo has changed.
                nisaMedApp.session.updateProfilePhoto(jpeg)
                statusMessage.value = null
                photoVersion.intValue++
            }
        }
    }
    val onRemovePhoto: () -> Unit = remember(scope, nisaMedApp) {
        {
            scope.launch {
                nisaMedApp.session.removeProfilePhoto()
                statusMessage.value = null
                photoVersion.intValue++
            }
        }
    }
    // No keys are needed because it captures only the remembered statusMessage holder.
    val onPhotoError: () -> Unit = remember {
        { setStatusMessage(statusMessage, "Couldn't use that photo. Try another.") }
    }
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Boot diagnostics are only reachable in debuggable builds.
    val onOpenBootDiagnostics: (() -> Unit)? =
        if ((nisaMedApp.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // remember runs in only one branch. The debuggable flag doesn't change while the
            // process runs, so the call order stays stable across recompositions.
            remember(controller) { { controller.navigate("boot_diagnostics") } }
        } else {
            null
        }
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
    BootDiagnosticsScreen(
        nisaMedApp = nisaMedApp,
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable
private fun AnimatedContentScope.SettingsRoute(
    analyticsEnabled: Boolean,
    nisaMedApp: NisaMedApplication,
    signedIn: AppSession.SignedIn?,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val scope = rememberCoroutineScope()
    SettingsScreen(
        analyticsEnabled = analyticsEnabled,
        onToggleAnalytics = remember(scope, nisaMedApp) {
            { enabled: Boolean ->
                scope.launch { nisaMedApp.session.setAnalyticsEnabled(enabled) }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        },
        accountIdentifier = signedIn?.account?.email
            ?.takeIf { it.isNotBlank() }
            ?: signedIn?.account?.phone?.takeIf { it.isNotBlank() },
        onBack = remember(controller) { { controller.popBackStack() } },
        onRequestDelete = remember(controller) { { controller.navigate("delete_account") } },
    )
}

@Composable
private fun AnimatedContentScope.HelpSupportRoute(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    HelpSupportScreen(
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}
