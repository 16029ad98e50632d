package com.caldatia.app.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.caldatia.app.domain.session.LocalAccount
import com.caldatia.app.domain.session.OnboardingCheckpoint
import org.json.JSONObject

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "nisa_session")

/**
 * Nullable fields are written as JSONObject.NULL, so every key is always present.
 */
private fun LocalAccount.toJson(): JSONObject =
    JSONObject().apply {
        put("email", email ?: JSONObject.NULL)
        put("phone", phone ?: JSONObject.NULL)
        put("preferredName", preferredName)
        put("subject", subject)
        put("gender", gender ?: JSONObject.NULL)
        put("simpleMode", simpleMode)
        put("photoPath", photoPath ?: JSONObject.NULL)
        put("checkpoint", checkpoint.name)
    }

/**
 * Returns null when "checkpoint" is missing or isn't an OnboardingCheckpoint name. The user id
 * comes from the caller because toJson never stores it.
 */
private fun JSONObject.toAccount(userId: String): LocalAccount? {
    val checkpoint = runCatching { OnboardingCheckpoint.valueOf(getString("checkpoint")) }.getOrNull()
        ?: return null
    return LocalAccount(
        userId = userId,
        email = optionalString("email"),
        phone = optionalString("phone"),
        preferredName = optString("preferredName"),
        subject = optString("subject").ifBlank { "myself" },
        gender = optionalString("gender"),
        simpleMode = optBoolean("simpleMode", false),
        photoPath = optionalString("photoPath"),
        checkpoint = checkpoint
)
}

/**
 * An absent key, a JSON null or a blank value all read back as null.
 */
private fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
