/*
 * Turns an authentication error code into user-facing text by reading the matching string resource
 * during composition. Because stringResource is a composable call, the text follows the current
 * locale and configuration, and the function can be called only from composition.
 */
package com.caldatia.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldatia.app.R
import com.caldatia.app.domain.auth.AuthErrorCode

/** Maps an [AuthErrorCode] to localized text. */
@Composable
fun authErrorText(code: AuthErrorCode): String = when (code) {
    // The when has no else branch, so it compiles only while every AuthErrorCode is listed here. A
    // newly added code needs its own branch and string resource.
    AuthErrorCode.NotConfigured -> stringResource(R.string.auth_not_configured)
    AuthErrorCode.GoogleClientMissing -> stringResource(R.string.auth_google_client_missing)
    AuthErrorCode.GoogleNoAccount -> stringResource(R.string.auth_google_no_account)
    AuthErrorCode.GoogleFailed -> stringResource(R.string.auth_google_failed)
    AuthErrorCode.EmailInUse -> stringResource(R.string.auth_email_in_use)
    AuthErrorCode.DifferentCredential -> stringResource(R.string.auth_different_credential)
    AuthErrorCode.InvalidEmail -> stringResource(R.string.auth_invalid_email)
    AuthErrorCode.WeakPassword -> stringResource(R.string.auth_weak_password)
    AuthErrorCode.WrongPassword -> stringResource(R.string.auth_wrong_password)
    AuthErrorCode.UserNotFound -> stringResource(R.string.auth_user_not_found)
    AuthErrorCode.InvalidVerificationCode -> stringResource(R.string.auth_invalid_code)
    AuthErrorCode.VerificationExpired -> stringResource(R.string.auth_code_expired)
    AuthErrorCode.InvalidPhone -> stringResource(R.string.auth_invalid_phone)
    AuthErrorCode.PhoneAppNotAuthorized -> stringResource(R.string.auth_phone_app_not_authorized)
    AuthErrorCode.PhoneSignInDisabled -> stringResource(R.string.auth_phone_disabled)
    AuthErrorCode.TooManyRequests -> stringResource(R.string.auth_too_many_requests)
    AuthErrorCode.Network -> stringResource(R.string.auth_network)
    AuthErrorCode.RequiresRecentLogin -> stringResource(R.string.auth_recent_login)
    // Generic is matched only when that exact code is passed; no other code is mapped onto it.
    AuthErrorCode.Generic -> stringResource(R.string.auth_generic)
}
