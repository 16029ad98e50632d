/*
 * Providers that NeedsRecentLogin can ask the user to sign in with again.
 */
package com.caldatia.app.domain.account

enum class ReauthProvider {
    Google,
    Phone,
    Unsupported,
}
