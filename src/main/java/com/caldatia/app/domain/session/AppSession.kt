/*
 * Models the app session as not yet known, signed out, or signed in with a LocalAccount.
 */
package com.caldatia.app.domain.session

sealed interface AppSession {
    data object Unknown : AppSession
    data object SignedOut : AppSession
    data class SignedIn(val account: LocalAccount) : AppSession
}
