package com.caldatia.app.domain.account

import java.util.Base64

/**
 * 계정 삭제 재인증에 어떤 provider를 사용할지 결정합니다. 세션 provider를
 * 우선하고, 없으면 연결된 provider 중에서 고릅니다.
 */
object AccountReauthPolicy {
    /** Firebase 공식 provider id. */
    const val GOOGLE = "google.com"
    const val PHONE = "phone"

    /** 세션 provider가 연결된 provider 중 하나면 그것을 선택합니다. */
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
     * Firebase ID token claim `firebase.sign_in_provider`를 파싱합니다.
     * 서명은 검증하지 않고 payload만 디코딩합니다.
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
