// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth is not served here). It keeps its accounts
// itself, in a small file in the app's files dir, so a signed-in user outlives the process as with Firebase;
// it checks passwords, phone codes and Google ID tokens locally and fails with Firebase's exception classes
// and error codes. The password reset mail and the phone verification code are written to the log.
package com.google.firebase.auth

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class FirebaseAuth private constructor(private val app: FirebaseApp) {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(
        val uid: String,
        val email: String?,
        val passwordHash: String?,
        val phoneNumber: String?,
        val googleId: String?,
    )

    /**
     * Accounts live only in this app's files, so clearing app data removes every account, and no
     * account is shared between devices. Firebase holds its accounts on its servers.
     */
    private val file = File(app.applicationContext.filesDir, "firebase-auth-stand-in.json")
    private val accounts = mutableListOf<Account>()
    private var currentUid: String? = null
    private var signInProvider: String? = null

    // Set by sign-ins of this process only: a user restored from the file has no recent login.
    private var signedInAt: Long? = null

    // verification id -> (phone number, code)
    private val codes = mutableMapOf<String, Pair<String, String>>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    init {
        load()
    }

    val currentUser: FirebaseUser?
        @Synchronized get() = accounts.firstOrNull { it.uid == currentUid }?.let(::user)

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        // As with Firebase, a new listener hears the current state at once.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = call {
        checkEmail(email)
        if (accountByEmail(email) != null) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.",
            )
        }
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]",
            )
        }
        signIn(Account(newUid(), email, hash(password), null, null).also { accounts += it }, "password")
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = call {
        checkEmail(email)
        val account = accountByEmail(email) ?: throw userNotFound()
        if (account.passwordHash != hash(password)) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.",
            )
        }
        signIn(account, "password")
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = call {
        checkEmail(email)
        accountByEmail(email) ?: throw userNotFound()
        Log.i(TAG, "password reset mail sent to $email")
        null
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = call {
        val account = when (credential) {
            is GoogleAuthCredential -> {
                val (googleId, email) = googleAccount(credential)
                accounts.firstOrNull { it.googleId == googleId }
                    ?: if (email != null && accountByEmail(email) != null) {
                        throw FirebaseAuthUserCollisionException(
                            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                            "An account already exists with the same email address but different sign-in credentials.",
                        )
                    } else {
                        Account(newUid(), email, null, null, googleId).also { accounts += it }
                    }
            }
            is PhoneAuthCredential -> {
                val phone = verifiedPhone(credential)
                accounts.firstOrNull { it.phoneNumber == phone }
                    ?: Account(newUid(), null, null, phone, null).also { accounts += it }
            }
            else -> throw invalidCredential()
        }
        signIn(account, credential.provider)
    }

    fun signOut() {
        synchronized(this) {
            signedOut()
            save()
        }
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    internal fun delete(uid: String): Task<Void> = call {
        val account = accounts.firstOrNull { it.uid == uid } ?: throw userNotFound()
        val recent = signedInAt?.let { SystemClock.elapsedRealtime() - it < RECENT_LOGIN_MILLIS } == true
        if (uid != currentUid || !recent) {
            throw FirebaseAuthException(
                "ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying this request.",
            )
        }
        accounts -= account
        signedOut()
        null
    }

    internal fun reauthenticate(uid: String, credential: AuthCredential): Task<Void> = call {
        val account = when (credential) {
            is GoogleAuthCredential -> googleAccount(credential).first.let { id -> accounts.firstOrNull { it.googleId == id } }
            is PhoneAuthCredential -> verifiedPhone(credential).let { phone -> accounts.firstOrNull { it.phoneNumber == phone } }
            else -> throw invalidCredential()
        }
        if (account?.uid != uid) {
            throw FirebaseAuthInvalidUserException(
                "ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.",
            )
        }
        signInProvider = credential.provider
        signedInAt = SystemClock.elapsedRealtime()
        null
    }

    internal fun sendVerificationCode(options: PhoneAuthOptions) {
        if (!PHONE_NUMBER.matches(options.phoneNumber)) {
            options.callbacks.onVerificationFailed(
                FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect.",
                ),
            )
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = "%06d".format(Random.nextInt(1_000_000))
        // Codes live only in this map, so they never expire and are lost with the process.
        // Firebase's codes expire.
        synchronized(this) { codes[verificationId] = options.phoneNumber to code }
        Log.i(TAG, "verification code for ${options.phoneNumber}: $code")
        // Only onCodeSent is called here. Firebase may also call onVerificationCompleted when it
        // verifies the number on its own, but this stub never does.
        options.callbacks.onCodeSent(verificationId, PhoneAuthProvider.ForceResendingToken())
    }

    /** Runs [block] on the accounts, saves them, and tells the listeners when the signed-in user changed. */
    private fun <T> call(block: () -> T?): Task<T> {
        var changed = false
        val task = synchronized(this) {
            val before = currentUid
            try {
                // Tasks.forResult and forException return tasks that are already complete when
                // call returns, on the calling thread. Firebase's own tasks complete later, once
                // its servers answer.
                Tasks.forResult<T>(block()).also { save() }
            } catch (error: FirebaseAuthException) {
                Tasks.forException<T>(error)
            } finally {
                changed = before != currentUid
            }
        }
        // Listeners run on the calling thread, after the lock is released. Firebase calls them on
        // the main thread.
        if (changed) listeners.forEach { it.onAuthStateChanged(this) }
        return task
    }

    private fun signIn(account: Account, provider: String): AuthResult {
        currentUid = account.uid
        signInProvider = provider
        signedInAt = SystemClock.elapsedRealtime()
        return AuthResult(user(account))
    }

    private fun signedOut() {
        currentUid = null
        signInProvider = null
        signedInAt = null
    }

    private fun user(account: Account) = FirebaseUser(
        auth = this,
        uid = account.uid,
        email = account.email,
        phoneNumber = account.phoneNumber,
        providerData = listOfNotNull(
            "password".takeIf { account.passwordHash != null },
            GoogleAuthProvider.PROVIDER_ID.takeIf { account.googleId != null },
            PhoneAuthProvider.PROVIDER_ID.takeIf { account.phoneNumber != null },
        ).map { id -> object : UserInfo { override val providerId = id } },
        signInProvider = signInProvider,
    )

    private fun accountByEmail(email: String) = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
    }

    private fun verifiedPhone(credential: PhoneAuthCredential): String {
        val (phone, code) = codes[credential.verificationId] ?: throw FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_VERIFICATION_ID",
            "The verification ID used to create the phone auth credential is invalid.",
        )
        if (credential.smsCode != code) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE",
                "The sms verification code used to create the phone auth credential is invalid.",
            )
        }
        return phone
    }

    /** The subject and email of a Google ID token's payload (its signature is not checked). */
    private fun googleAccount(credential: GoogleAuthCredential): Pair<String, String?> {
        val payload = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken!!.split('.')[1])))
        }.getOrNull() ?: throw invalidCredential()
        // Besides the signature, iss, aud and exp go unchecked, so any well-formed token with a
        // sub passes. Firebase rejects a token for the wrong audience or one that has expired.
        val subject = payload.optString("sub").ifEmpty { throw invalidCredential() }
        return subject to payload.optString("email").ifEmpty { null }
    }

    private fun load() {
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        val list = json.getJSONArray("accounts")
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            accounts += Account(
                item.getString("uid"),
                item.opt("email") as? String,
                item.opt("password") as? String,
                item.opt("phone") as? String,
                item.opt("google") as? String,
            )
        }
        currentUid = json.opt("current") as? String
        signInProvider = json.opt("provider") as? String
    }

    private fun save() {
        val list = JSONArray()
        accounts.forEach {
            list.put(
                JSONObject().put("uid", it.uid).put("email", it.email).put("password", it.passwordHash)
                    .put("phone", it.phoneNumber).put("google", it.googleId),
            )
        }
        file.writeText(JSONObject().put("accounts", list).put("current", currentUid).put("provider", signInProvider).toString())
    }

    companion object {
        private const val TAG = "FirebaseAuthStandIn"
        private const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val PHONE_NUMBER = Regex("\\+[1-9][0-9]{6,14}")
        private var instance: FirebaseAuth? = null

        /** One instance per FirebaseApp instance (a FirebaseApp equals any other of its name). */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
        }

        private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

        private fun hash(password: String) =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun userNotFound() = FirebaseAuthInvalidUserException(
            "ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted.",
        )

        private fun invalidCredential() = FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_CREDENTIAL",
            "The supplied auth credential is malformed or has expired.",
        )
    }
}
