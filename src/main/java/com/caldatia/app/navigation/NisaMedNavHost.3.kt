package com.caldatia.app.navigation

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.ui.auth.AuthViewModel
import com.caldatia.app.ui.auth.ForgotPasswordScreen
import com.caldatia.app.ui.auth.LoginScreen
import com.caldatia.app.ui.auth.SignUpOptionsScreen
import com.caldatia.app.ui.auth.authErrorText
import com.caldatia.app.ui.profile.ProfileSetupScreen
import com.caldatia.app.ui.profile.ProfileSetupViewModel

@Composable
fun AnimatedContentScope.signUpOptionsDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    activity: ComponentActivity,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made meanwhile show
    // up on return.
    val signUp by authViewModel.signUp.collectAsStateWithLifecycle()
    // formError stays null while there is no error, so authErrorText only ever sees a real error.
    SignUpOptionsScreen(
        onBack = { navController.popBackStack() },
        onGoToLogin = { navController.navigate("login") { launchSingleTop = true } },
        ref = authViewModel::signUpWithEmail,
        onGoogle = { authViewModel.signInWithGoogle(activity, isLogin = false) },
        formBusy = signUp.isBusy,
        formError = signUp.error?.let { authErrorText(it) },
    )
}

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
        onGoogleSignIn = { authViewModel.signInWithGoogle(activity, isLogin = true) },
        onForgotPassword = { navController.navigate("forgot_password") { launchSingleTop = true } },
        onCreateAccount = {
            // Return to an existing sign-up options entry if one is on the back stack.
            if (!navController.popBackStack("sign_up_options", inclusive = false)) {
                // Runs only when no sign-up options entry was found on the back stack;
                // launchSingleTop stops a repeated tap from stacking a second copy.
                navController.navigate("sign_up_options") { launchSingleTop = true }
            }
        },
        ref = authViewModel::signInWithEmail,
        formBusy = login.isBusy,
        formError = login.error?.let { authErrorText(it) },
    )
}

@Composable
fun AnimatedContentScope.forgotPasswordDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val forgot by authViewModel.forgot.collectAsStateWithLifecycle()
    // resetSuccess comes from the same forgot state as busy and error, so all three change
    // together.
    ForgotPasswordScreen(
        onBack = { navController.popBackStack() },
        ref = authViewModel::sendPasswordReset,
        formBusy = forgot.isBusy,
        formError = forgot.error?.let { authErrorText(it) },
        resetSuccess = forgot.resetEmailSent,
    )
}

@Composable
fun AnimatedContentScope.profileSetupDestination(
    app: NisaMedApplication,
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The factory is used only when the current ViewModelStoreOwner holds no ProfileSetupViewModel
    // yet; later recompositions get the existing instance back.
    val viewModel: ProfileSetupViewModel = viewModel(
        factory = ProfileSetupViewModel.Factory(app.profileRepository),
    )
    ProfileSetupScreen(
        onBack = { navController.profileSetupBack() },
        onComplete = { navController.profileSetupDone() },
        viewModel = viewModel,
    )
}
