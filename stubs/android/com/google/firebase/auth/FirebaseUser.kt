// Stand-in for com.google.firebase.auth.FirebaseUser, UserInfo, GetTokenResult and AuthResult (Firebase Auth
// is not served here). A FirebaseUser is a snapshot of one account of the stand-in FirebaseAuth.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val phoneNumber: String?,
    val providerData: List<UserInfo>,
    private val signInProvider: String?,
) {
    /** An unsigned token whose payload carries the uid and the `firebase.sign_in_provider` claim. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val payload = JSONObject()
            .put("sub", uid)
            .put("email", email)
            .put("firebase", JSONObject().put("sign_in_provider", signInProvider))
        val token = listOf("""{"alg":"none"}""", payload.toString())
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        return Tasks.forResult(GetTokenResult(token))
    }

    fun delete(): Task<Void> = auth.delete(uid)

    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(uid, credential)
}

interface UserInfo {
    val providerId: String
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)
