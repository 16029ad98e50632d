/*
 * Wraps signInWithEmail on the auth view model as a callback that takes email then password, in
 * that order.
 */
package com.caldatia.app.navigation

import com.caldatia.app.ui.auth.AuthViewModel

internal class SignInWithEmailHandler(
    private val viewModel: AuthViewModel,
) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) = viewModel.signInWithEmail(email, password)
}
