// Stand-in for com.google.firebase.auth.PhoneAuthProvider and PhoneAuthOptions (Firebase Auth is not
// served here). No SMS is sent: FirebaseAuth writes the code to the log, and that code then verifies.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

object PhoneAuthProvider {
    const val PROVIDER_ID = "phone"

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) = options.auth.sendVerificationCode(options)

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
        PhoneAuthCredential(verificationId, smsCode)

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(error: FirebaseException)
        open fun onCodeSent(verificationId: String, forceResendingToken: ForceResendingToken) {}
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        // The stand-in answers at once, so the timeout, the activity and the resend token are not kept.
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun setActivity(activity: Activity) = this

        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(auth, checkNotNull(phoneNumber), checkNotNull(callbacks))
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}
