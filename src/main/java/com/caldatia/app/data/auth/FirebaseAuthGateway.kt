/*
 * Wraps Firebase Auth and Credential Manager for sign-in, reauthentication, phone verification and
 * account deletion, and turns platform errors into AuthErrorCode values. Every Firebase call goes
 * through authOrNull or requireAuth, so when no FirebaseApp exists, reads return null and actions
 * throw AuthCallException with NotConfigured. Phone verification is split across calls and keeps
 * state on the instance: requestPhoneCode stores verificationId and resendToken when a code is
 * sent, and reauthenticateWithPhoneCode later consumes verificationId, so the same gateway
 * instance must handle both steps. Failures reach callers as AuthCallException or
 * AuthCancelledException through mapOrWrap, while coroutine cancellation is rethrown unchanged.
 */
package com.caldatia.app.data.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.caldatia.app.domain.account.AccountReauthPolicy
import com.caldatia.app.domain.account.DeletionAuthResult
import com.caldatia.app.domain.account.ReauthProvider
import com.caldatia.app.domain.account.ReauthResult
import com.caldatia.app.domain.auth.AuthErrorCode
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FirebaseAuthGateway(private val appContext: Context) {
    /**
     * Set only in onCodeSent and reset by clearPhoneChallenge; while it is null,
     * reauthenticateWithPhoneCode fails with VerificationExpired.
     */
    private var verificationId: String? = null
    /**
     * Sent back to verifyPhoneNumber only when a resend is requested, so Firebase treats the
     * request as a resend of the earlier code.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    /**
     * Firebase counts as configured when at least one FirebaseApp exists for this context.
     */
    fun isConfigured(): Boolean = FirebaseApp.getApps(appContext).isNotEmpty()

    fun currentUser(): FirebaseUser? = authOrNull()?.currentUser

    /**
     * Emits the uid on each auth state change, or null when signed out; without Firebase it emits
     * a single null and stays open until the collector stops.
     */
    fun observeUserIds(): Flow<String?> = callbackFlow {
        val auth = authOrNull()
        if (auth == null) {
            trySend(null)
            awaitClose {}
        } else {
            val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser?.uid) }
            auth.addAuthStateListener(listener)
            // Removing the listener when collection ends keeps FirebaseAuth from holding the
            // listener and this flow after collection stops.
            awaitClose { auth.removeAuthStateListener(listener) }
        }
    }

    suspend fun signInWithGoogle(activity: Activity): FirebaseUser =
        requireAuth().signInWithCredential(googleFirebaseCredential(activity)).await().user
            ?: throw AuthCallException(AuthErrorCode.Generic)

    /**
     * Runs the Sign in with Google sheet using the web client id and converts the returned Google
     * ID token into a Firebase credential; sign-in and reauthentication share this path.
     */
    private suspend fun googleFirebaseCredential(activity: Activity) = run {
        val webClientId = webClientId() ?: throw AuthCallException(AuthErrorCode.GoogleClientMissing)
        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        try {
            val credential = CredentialManager.create(activity)
                .getCredential(activity, request)
                .credential
            // Only a Google ID token credential is accepted; any other credential type is reported
            // as GoogleFailed.
            if (
                credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleAuthProvider.getCredential(
                    GoogleIdTokenCredential.createFrom(credential.data).idToken,
                    null,
                )
            } else {
                throw AuthCallException(AuthErrorCode.GoogleFailed)
            }
        } catch (_: GetCredentialCancellationException) {
            throw AuthCancelledException()
        } catch (_: NoCredentialException) {
            throw AuthCallException(AuthErrorCode.GoogleNoAccount)
        } catch (_: GetCredentialException) {
            throw AuthCallException(AuthErrorCode.GoogleFailed)
        } catch (error: AuthCallException) {
            throw error
        } catch (error: AuthCancelledException) {
            throw error
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of reporting an auth
            // error.
            if (error is CancellationException) throw error
            throw error.mapOrWrap()
        }
    }

    /**
     * The uid is read before reauthenticating and compared afterwards; for example, uid "a" before
     * and "b" after gives WrongAccount, and no signed-in user gives Failed without showing any UI.
     */
    suspend fun reauthenticateWithGoogle(activity: Activity): ReauthResult {
        val user = currentUser() ?: return ReauthResult.Failed
        val firebaseUid = user.uid
        return try {
            user.reauthenticate(googleFirebaseCredential(activity)).await()
            val currentUid = currentUser()?.uid
            if (currentUid != firebaseUid) ReauthResult.WrongAccount else ReauthResult.Accepted
        } catch (error: CancellationException) {
            throw error
        } catch (_: AuthCancelledException) {
            ReauthResult.Cancelled
        } catch (error: Exception) {
            // A user-mismatch or credential-in-use code anywhere in the cause chain means the
            // chosen Google account belongs to another user.
            if (error.isDifferentFirebaseAccount()) ReauthResult.WrongAccount else ReauthResult.Failed
        }
    }

    /**
     * Decides which provider the user must sign in with again before deletion, from the provider
     * ids linked to the user and the sign-in provider named in the cached ID token.
     */
    suspend fun recentLoginRequirement(): DeletionAuthResult.NeedsRecentLogin {
        val user = currentUser()
        val providers = user?.providerData?.map { it.providerId }.orEmpty()
        val signInProvider = AccountReauthPolicy
            .signInProviderFromIdToken(
                runCatching { user?.getIdToken(false)?.await()?.token }.getOrNull(),
            )
        val provider = AccountReauthPolicy.choose(providers, signInProvider)
        // The phone number is passed on only when phone reauthentication is chosen, for use as the
        // number to send a code to.
        val phone = if (provider == ReauthProvider.Phone) user?.phoneNumber else null
        return DeletionAuthResult.NeedsRecentLogin(provider, phone)
    }

    /**
     * Uses the first FirebaseAuthException in the cause chain that has a non-null error code.
     */
    private fun Exception.isDifferentFirebaseAccount(): Boolean {
        val code = generateSequence<Throwable>(this) { it.cause }
            .filterIsInstance<FirebaseAuthException>()
            .mapNotNull { it.errorCode }
            .firstOrNull()
        return code == "ERROR_USER_MISMATCH" || code == "ERROR_CREDENTIAL_ALREADY_IN_USE"
    }

    /**
     * Suspends until a Firebase callback resumes it: CodeSent once a code is sent, AutoVerified
     * when the device verifies without a code, or an exception mapped by mapOrWrap. The isActive
     * checks keep a second callback, such as auto-verification after onCodeSent, from resuming
     * twice.
     */
    suspend fun requestPhoneCode(activity: Activity, phoneE164: String, resend: Boolean): PhoneChallenge {
        val auth = requireAuth()
        // The resend token is read before the new request so that this call's own onCodeSent
        // cannot replace it first.
        val token = resendToken
        // Logs only the number's length and whether it starts with a plus sign, not the number
        // itself.
        Log.i(AUTH_TAG, "stage=request provider=phone resend=$resend length=${phoneE164.length} plusPrefix=${phoneE164.startsWith("+")}")
        return suspendCancellableCoroutine { continuation ->
            val callback = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    Log.i(AUTH_TAG, "stage=autoVerified provider=phone")
                    // On auto-verification the credential is used to sign in, not to
                    // reauthenticate the current user.
                    auth.signInWithCredential(credential)
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                val error = (task.exception ?: AuthCallException(AuthErrorCode.Generic)).mapOrWrap()
                                if (continuation.isActive) continuation.resumeWithException(error)
                                return@addOnCompleteListener
                            }
                            val user = task.result.user
                            if (user == null) {
                                if (continuation.isActive) continuation.resumeWithException(
                                    AuthCallException(AuthErrorCode.Generic),
                                )
                            } else {
                                // No code will be entered, so the stored verification state is
                                // dropped.
                                clearPhoneChallenge()
                                if (continuation.isActive) continuation.resume(PhoneChallenge.AutoVerified(user))
                            }
                        }
                }

                override fun onVerificationFailed(error: FirebaseException) {
                    val code = (error as? FirebaseAuthException)?.errorCode
                    Log.e(AUTH_TAG, "stage=verificationFailed provider=phone type=${error.javaClass.simpleName} code=$code")
                    if (continuation.isActive) continuation.resumeWithException(error.mapOrWrap())
                }

                override fun onCodeSent(
                    sentVerificationId: String,
                    forceResendingToken: PhoneAuthProvider.ForceResendingToken,
                ) {
                    // These are stored even when the continuation has already resumed, so a later
                    // code entry or resend uses the newest values.
                    verificationId = sentVerificationId
                    resendToken = forceResendingToken
                    Log.i(AUTH_TAG, "stage=codeSent provider=phone")
                    if (continuation.isActive) continuation.resume(PhoneChallenge.CodeSent)
                }
            }
            val options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneE164)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callback)
            // A fresh verification is started unless a resend is requested and an earlier
            // onCodeSent left a token.
            if (resend && token != null) options.setForceResendingToken(token)
            PhoneAuthProvider.verifyPhoneNumber(options.build())
        }
    }

    fun clearPhoneChallenge() {
        verificationId = null
        resendToken = null
    }

    /**
     * Firebase errors are not mapped here; only a missing user in the result becomes Generic.
     */
    suspend fun createEmailAccount(email: String, password: String): FirebaseUser =
        requireAuth().createUserWithEmailAndPassword(email, password).await().user
            ?: throw AuthCallException(AuthErrorCode.Generic)

    suspend fun signInWithEmail(email: String, password: String): FirebaseUser =
        requireAuth().signInWithEmailAndPassword(email, password).await().user
            ?: throw AuthCallException(AuthErrorCode.Generic)

    /**
     * Firebase errors propagate unmapped; callers apply mapOrWrap themselves.
     */
    suspend fun sendPasswordReset(email: String) {
        requireAuth().sendPasswordResetEmail(email).await()
    }

    fun signOut() {
        // Phone state is cleared first so a verification id from this session cannot be used after
        // sign-out.
        clearPhoneChallenge()
        authOrNull()?.signOut()
    }

    /**
     * Throws UserNotFound when nobody is signed in; errors from delete, such as a recent-login
     * requirement, propagate unmapped.
     */
    suspend fun deleteCurrentUser() {
        val user = currentUser() ?: throw AuthCallException(AuthErrorCode.UserNotFound)
        user.delete().await()
    }

    /**
     * Verifies the code against the verification id from the last onCodeSent; state is cleared
     * only on success, so a wrong code can be retried without requesting a new one.
     */
    suspend fun reauthenticateWithPhoneCode(code: String) {
        val user = currentUser() ?: throw AuthCallException(AuthErrorCode.UserNotFound)
        val id = verificationId ?: throw AuthCallException(AuthErrorCode.VerificationExpired)
        user.reauthenticate(PhoneAuthProvider.getCredential(id, code)).await()
        clearPhoneChallenge()
    }

    private fun requireAuth(): FirebaseAuth =
        authOrNull() ?: throw AuthCallException(AuthErrorCode.NotConfigured)

    /**
     * getInstance is called only after a FirebaseApp is confirmed to exist.
     */
    private fun authOrNull(): FirebaseAuth? =
        if (isConfigured()) FirebaseAuth.getInstance() else null

    // Reads the web client id generated by the Google services plugin, if present.
    private fun webClientId(): String? {
        // getIdentifier returns 0 when the resource is absent, for example when the Google
        // services plugin did not generate it.
        val resId =
            appContext.resources.getIdentifier("default_web_client_id", "string", appContext.packageName)
        if (resId == 0) return null
        // A blank value counts as missing, which googleFirebaseCredential reports as
        // GoogleClientMissing.
        return appContext.getString(resId).takeIf { it.isNotBlank() }
    }

    private companion object {
        const val AUTH_TAG = "HealthAppAuth"
    }
}

/** Keeps auth exceptions as they are and wraps any other error in an [AuthCallException]. */
fun Exception.mapOrWrap(): Exception =
    if (this is AuthCallException || this is AuthCancelledException) this else AuthCallException(authErrorCode())

/**
 * Checks subclasses before their parents, so FirebaseAuthException is matched last; for example,
 * FirebaseAuthInvalidCredentialsException with ERROR_INVALID_VERIFICATION_CODE gives
 * InvalidVerificationCode, while an unlisted code on it falls to authErrorCodeForFirebase and
 * usually becomes Generic.
 */
fun Exception.authErrorCode(): AuthErrorCode = when (this) {
    is AuthCallException -> code
    is FirebaseNetworkException -> AuthErrorCode.Network
    is FirebaseTooManyRequestsException -> AuthErrorCode.TooManyRequests
    is FirebaseAuthUserCollisionException ->
        if (errorCode == "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") {
            // A collision caused by the same email under another sign-in method gives
            // DifferentCredential; any other collision is treated as the email being in use.
            AuthErrorCode.DifferentCredential
        } else {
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
