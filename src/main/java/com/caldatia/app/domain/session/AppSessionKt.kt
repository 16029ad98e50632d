/*
 * Maps an AppSession to the screen the app should open on. A signed-in session picks its screen
 * from the account's onboarding checkpoint.
 */
@file:JvmName("AppSessionKt")

package com.caldatia.app.domain.session

fun launchTarget(session: AppSession): LaunchTarget? = when (session) {
    // Null means no destination can be chosen yet because the session is still unknown.
    AppSession.Unknown -> null
    AppSession.SignedOut -> LaunchTarget.Welcome
    is AppSession.SignedIn -> when (session.account.checkpoint) {
        OnboardingCheckpoint.PROFILE -> LaunchTarget.ProfileSetup
        OnboardingCheckpoint.NOTIFICATIONS -> LaunchTarget.Notifications
        OnboardingCheckpoint.SUCCESS -> LaunchTarget.Success
        OnboardingCheckpoint.COMPLETE -> LaunchTarget.Dashboard
    }
}
