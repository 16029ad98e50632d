package com.caldatia.app.data.auth

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.caldatia.app.domain.auth.AuthErrorCode

/** Keeps auth exceptions as they are and wraps any other error in an [AuthCallException]. */
fun Exception.mapOrWrap(): Exception =
    if (this is AuthCallException || this is AuthCancelledException) this else AuthCallException(authErrorCode())

/**
 * Branch order matters because Kotlin takes the first matching type. The specific Firebase
 * exceptions are subclasses of FirebaseAuthException, so they must come before its catch-all
 * branch. FirebaseAuthWeakPasswordException is also a FirebaseAuthInvalidCredentialsException and
 * must stay above it. Unknown users and wrong passwords both map to WrongPassword.
 */
fun Exception.authErrorCode(): AuthErrorCode = when (this) {
    is AuthCallException -> code
    is FirebaseNetworkException -> AuthErrorCode.Network
    is FirebaseTooManyRequestsException -> AuthErrorCode.TooManyRequests
    is FirebaseAuthUserCollisionException ->
        if (errorCode == "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") {
            // This code means the email already belongs to an account with another sign-in method.
            AuthErrorCode.DifferentCredential
        } else {
            // Every other collision counts as the email being in use.
            AuthErrorCode.EmailInUse
        }
    is FirebaseAuthWeakPasswordException -> AuthErrorCode.WeakPassword
    is FirebaseAuthInvalidUserException -> AuthErrorCode.WrongPassword
    is FirebaseAuthInvalidCredentialsException -> when (errorCode) {
        "ERROR_INVALID_VERIFICATION_CODE" -> AuthErrorCode.InvalidVerificationCode
        "ERROR_INVALID_PHONE_NUMBER" -> AuthErrorCode.InvalidPhone
        "ERROR_INVALID_EMAIL" -> AuthErrorCode.InvalidEmail
        "ERROR_WRONG_PASSWORD", "ERROR_INVALID_CREDENTIAL", "ERROR_INVALID_LOGIN_CREDENTIALS" ->
            AuthErrorCode.WrongPassword
        "ERROR_USER_NOT_FOUND" -> AuthErrorCode.WrongPassword
        "ERROR_SESSION_EXPIRED", "ERROR_INVALID_VERIFICATION_ID" -> AuthErrorCode.VerificationExpired
        else -> authErrorCodeForFirebase(errorCode)
    }
    is FirebaseAuthException -> authErrorCodeForFirebase(errorCode)
    else -> AuthErrorCode.Generic
}

/** Maps a Firebase error code; anything unlisted maps to [AuthErrorCode.Generic]. */
fun authErrorCodeForFirebase(errorCode: String?): AuthErrorCode = when (errorCode) {
    "ERROR_INVALID_PHONE_NUMBER" -> AuthErrorCode.InvalidPhone
    "ERROR_QUOTA_EXCEEDED" -> AuthErrorCode.TooManyRequests
    "ERROR_INVALID_CREDENTIAL", "ERROR_INVALID_LOGIN_CREDENTIALS", "ERROR_WRONG_PASSWORD",
    "ERROR_USER_NOT_FOUND",
    -> AuthErrorCode.WrongPassword
    "ERROR_OPERATION_NOT_ALLOWED" -> AuthErrorCode.PhoneSignInDisabled
    "ERROR_REQUIRES_RECENT_LOGIN" -> AuthErrorCode.RequiresRecentLogin
    "ERROR_APP_NOT_AUTHORIZED", "ERROR_INVALID_APP_CREDENTIAL",
    "ERROR_MISSING_CLIENT_IDENTIFIER",
    -> AuthErrorCode.PhoneAppNotAuthorized
    else -> AuthErrorCode.Generic
}
