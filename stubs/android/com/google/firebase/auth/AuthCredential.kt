// Stand-in for com.google.firebase.auth's credentials (Firebase Auth is not served here): AuthCredential,
// GoogleAuthProvider with its credential, and PhoneAuthCredential.
package com.google.firebase.auth

abstract class AuthCredential internal constructor(val provider: String)

/** Carries the Google ID token; the stand-in FirebaseAuth reads its payload. */
class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential(GoogleAuthProvider.PROVIDER_ID)

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    internal val smsCode: String,
) : AuthCredential(PhoneAuthProvider.PROVIDER_ID)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
