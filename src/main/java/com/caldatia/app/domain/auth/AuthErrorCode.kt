package com.caldatia.app.domain.auth

/**
 * Provider-independent authentication failure categories. Keeping the vocabulary here means the
 * ViewModel and state never see a provider string or a user-controlled identifier.
 */
enum class AuthErrorCode {
    /** Authentication (or an OAuth client) is not configured in this build. */
    NotConfigured,

    /** Google sign-in is not available in this build. */
    GoogleClientMissing,

    /** The user dismissed the Google account picker. */
    GoogleNoAccount,

    /** Google sign-in failed for a non-cancellation reason. */
    GoogleFailed,

    /** Email/password sign-up against an address that already has a credential. */
    EmailInUse,

    /** Federated (e.g. Google) sign-in against an address that already has a different credential. */
    DifferentCredential,

    /**
     * A malformed address is reported before any account lookup. EmailInUse and UserNotFound cover
     * existing accounts.
     */
    InvalidEmail,

    /** Sign-up with a password the backend rejected as too weak. */
    WeakPassword,

    /** Sign-in against an existing credential with the wrong password. */
    WrongPassword,

    /** Sign-in against an address with no account. */
    UserNotFound,

    /**
     * Phone verification failures, kept apart from the email and password categories.
     */
    InvalidVerificationCode,
    VerificationExpired,

    InvalidPhone,

    /** This app build is not authorized for phone sign-in. */
    PhoneAppNotAuthorized,

    /** Phone sign-in is not enabled as a sign-in method. */
    PhoneSignInDisabled,
    /**
     * Throttling and connectivity failures, kept apart from credential errors so the UI can treat
     * them separately.
     */
    TooManyRequests,
    Network,

    /** The operation needs a recent sign-in; the user must re-authenticate. */
    RequiresRecentLogin,

    /**
     * Fallback for any failure that maps to no specific category above.
     */
    Generic,
}
