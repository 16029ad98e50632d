/*
 * Wraps the auth view model's createAccount as a plain two-string callback, passing email then
 * password straight through.
 */
package com.caldatia.app.navigation

import com.caldatia.app.ui.auth.AuthViewModel

internal class CreateAccountHandler(
    private val viewModel: AuthViewModel,
) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) = viewModel.createAccount(email, password)
}
