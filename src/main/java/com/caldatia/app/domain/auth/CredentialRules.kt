package com.caldatia.app.domain.auth

/**
 * Pure, platform-free checks on credential input that catch obvious mistakes before a round trip.
 */
object CredentialRules {
    private val emailPattern = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /**
     * Surrounding whitespace is trimmed only for this check.
     */
    fun isValidEmail(email: String): Boolean = emailPattern.matches(email.trim())

    /**
     * A minimally-useful password rule: at least 8 characters, containing a letter and a digit.
     * Returns null when the password passes.
     */
    fun passwordIssue(password: String): PasswordIssue? = when {
        // Emptiness is checked first, so an empty password reports Required rather than TooShort.
        password.isEmpty() -> PasswordIssue.Required
        password.length < 8 -> PasswordIssue.TooShort
        // A missing letter and a missing digit report the same issue.
        !password.any { it.isLetter() } -> PasswordIssue.NeedsLetterAndNumber
        !password.any { it.isDigit() } -> PasswordIssue.NeedsLetterAndNumber
        else -> null
    }
}
