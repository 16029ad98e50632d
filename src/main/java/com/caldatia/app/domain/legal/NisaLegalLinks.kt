/*
 * Keeps the legal page addresses as constants; httpsUri checks any string against their host and
 * returns the trimmed input or null, never a rewritten link.
 */
package com.caldatia.app.domain.legal

/**
 * Public legal page URLs. [httpsUri] only accepts https links to the legal site host.
 */
object NisaLegalLinks {
    const val PRIVACY = "https://legalsite.example/privacy/"
    const val TERMS = "https://legalsite.example/terms/"
    const val MEDICAL_DISCLAIMER = "https://legalsite.example/medical-disclaimer/"
    const val REFUND = "https://legalsite.example/refund-cancellation/"

    fun httpsUri(url: String): String? {
        val trimmed = url.trim()
        val schemeEnd = trimmed.indexOf("://")
        // An index of -1 (no separator) or 0 (empty scheme) rejects the string.
        if (schemeEnd <= 0) return null
        if (!trimmed.substring(0, schemeEnd).equals("https", ignoreCase = true)) return null
        val afterScheme = trimmed.substring(schemeEnd + 3)
        // Cutting at the first '/', '?' or '#' isolates the host, so an added port or user part
        // fails the exact match.
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        if (!authority.equals("legalsite.example", ignoreCase = true)) return null
        if (afterScheme.contains(" ")) return null
        return trimmed
    }
}
