package com.caldatia.app.domain.auth

import com.caldatia.app.domain.session.OnboardingCheckpoint

/**
 * The result of an authentication attempt, reduced to what the UI needs. Never carries an exception,
 * a provider payload, or a user-controlled identifier.
 */
sealed interface AuthOutcome {
    /** A non-error cancellation (e.g. the account picker was dismissed). */
    data object Cancelled : AuthOutcome

    /** A credential attempt failed. */
    data class Failed(val error: AuthErrorCode) : AuthOutcome

    /** A password-reset email was accepted for sending. */
    data object PasswordResetSent : AuthOutcome

    /** Signed in, with the onboarding checkpoint to continue from. */
    data class SignedIn(val checkpoint: OnboardingCheckpoint) : AuthOutcome
}
