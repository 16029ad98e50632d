package com.caldatia.app.ui.auth

import com.caldatia.app.domain.session.OnboardingCheckpoint

/** Navigation events emitted by the auth forms. */
sealed interface AuthNavigation {
    /**
     * Carries the onboarding checkpoint that the form asks its host to open.
     */
    data class ToCheckpoint(val checkpoint: OnboardingCheckpoint) : AuthNavigation
}
