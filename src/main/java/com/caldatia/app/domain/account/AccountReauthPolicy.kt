package com.caldatia.app.domain.account

import java.util.Base64

/**
 * Decides which provider reauthenticates an account deletion. The session's provider comes first;
 * without it, one of the linked providers is chosen.
 */
object AccountReauthPolicy {
    /** Firebase's own provider ids. */
    const val GOOGLE = "google.com"
    const val PHONE = "phone"

    /** The session's provider is chosen when it is one of the linked providers. */
    fun choose(linkedProviderIds: Collection<String>, sessionProviderId: String?): ReauthProvider {
        // Ids are trimmed and blanks dropped, so " phone " still counts as PHONE.
        val linked = linkedProviderIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        val session = sessionProviderId?.trim()?.takeIf { it.isNotEmpty() }
        val google = GOOGLE in linked
        val phone = PHONE in linked
        // A linked session provider wins. Otherwise a sole linked provider is used, and when both
        // are linked Google is preferred.
        return when {
            session == GOOGLE && google -> ReauthProvider.Google
            session == PHONE && phone -> ReauthProvider.Phone
            google && !phone -> ReauthProvider.Google
            phone && !google -> ReauthProvider.Phone
            google -> ReauthProvider.Google
            phone -> ReauthProvider.Phone
            else -> ReauthProvider.Unsupported
        }
    }

    /**
     * Parses the Firebase ID token claim `firebase.sign_in_provider`.
     * The signature is not verified; only the payload is decoded.
     */
    fun signInProviderFromIdToken(token: String?): String? {
        // A token without a second dot-separated segment, or with invalid Base64, yields null.
        val payload = token?.split('.')?.getOrNull(1) ?: return null
        // Restores the stripped Base64 padding: a payload of length 10 is padded to 12 with two
        // '='.
        val normalized = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val decoded = runCatching {
            String(
                Base64.getUrlDecoder().decode(normalized),
                Charsets.UTF_8,
            )
        }.getOrNull() ?: return null
        // This is a text search, not JSON parsing. It returns the first quoted string after the
        // key's colon.
        val nameIndex = decoded.indexOf("\"sign_in_provider\"")
        if (nameIndex < 0) return null
        val colon = decoded.indexOf(':', nameIndex + "\"sign_in_provider\"".length)
        if (colon < 0) return null
        val start = decoded.indexOf('"', colon + 1)
        if (start < 0) return null
        val end = decoded.indexOf('"', start + 1)
        if (end <= start) return null
        return decoded.substring(start + 1, end).takeIf { it.isNotBlank() }
    }
}
