package com.caldatia.app.data.auth

import com.google.firebase.auth.FirebaseUser

/** Outcome of starting a phone number verification. */
internal sealed interface PhoneChallenge {
    /** A verification code was sent. */
    data object CodeSent : PhoneChallenge

    /** The number was verified without a code; [user] is the verified user. */
    data class AutoVerified(val user: FirebaseUser) : PhoneChallenge
}
