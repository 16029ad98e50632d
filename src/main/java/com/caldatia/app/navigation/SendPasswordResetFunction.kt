/*
 * Exposes the view model's password reset as a plain callback that takes a string.
 */
package com.caldatia.app.navigation

import com.caldatia.app.ui.auth.AuthViewModel

internal fun sendPasswordResetAction(authViewModel: AuthViewModel): (String) -> Unit =
    authViewModel::sendPasswordReset
