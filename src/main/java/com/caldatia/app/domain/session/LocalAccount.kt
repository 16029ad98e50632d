/*
 * Holds a signed-in account's identity, profile fields and the onboarding checkpoint that decides
 * its launch screen.
 */
package com.caldatia.app.domain.session

data class LocalAccount(
    val userId: String,
    val email: String?,
    val phone: String?,
    val preferredName: String,
    val subject: String,
    val gender: String?,
    val simpleMode: Boolean,
    val photoPath: String?,
    val checkpoint: OnboardingCheckpoint
)
