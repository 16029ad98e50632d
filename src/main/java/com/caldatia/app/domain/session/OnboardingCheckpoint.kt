/*
 * Marks onboarding progress. launchTarget maps each value to exactly one LaunchTarget.
 */
package com.caldatia.app.domain.session

enum class OnboardingCheckpoint {
    PROFILE,
    NOTIFICATIONS,
    SUCCESS,
    COMPLETE
}
