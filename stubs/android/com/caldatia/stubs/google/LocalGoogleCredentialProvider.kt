// Stand-in for Google's credential provider in Play services (not served here), which androidx.credentials'
// CredentialManager asks for a "Sign in with Google" credential. CredentialProviderFactory finds it as it
// finds the Play services one: through a manifest service whose meta-data
// "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names this class (used when the platform's credential service
// is absent). It answers with a GoogleIdTokenCredential for the one local Google account of this device.
package com.caldatia.stubs.google

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

// CredentialProviderFactory constructs it by reflection with the app's Context, which it does not need.
class LocalGoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google option in the request.")) }
            return
        }
        // An unsigned ID token: header, payload, empty signature.
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", ACCOUNT_ID)
            .put("email", ACCOUNT_EMAIL)
            .put("email_verified", true)
            .put("name", ACCOUNT_NAME)
        val idToken = listOf("""{"alg":"none"}""", payload.toString())
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(ACCOUNT_EMAIL)
            .setIdToken(idToken)
            .setDisplayName(ACCOUNT_NAME)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only Google sign-in is offered.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_ID = "100000000000000000001"
        const val ACCOUNT_EMAIL = "device.user@example.com"
        const val ACCOUNT_NAME = "Device User"
    }
}

/** The manifest entry that carries the provider's meta-data, as Play services declares one; never bound. */
class LocalGoogleCredentialProviderHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
