package com.caldatia.app.domain.support

import java.net.URLEncoder

/**
 * Builds the prefilled, user-initiated support-email intent URI.
 *
 * The address is fixed, and the subject contains an em dash (non-ASCII), which is
 * percent-encoded as UTF-8.
 */
object SupportMail {

    /**
     * Inserted after mailto: without encoding, so it must stay a bare address with no query
     * characters.
     */
    const val ADDRESS = "support@vendor.example"
    const val SUBJECT = "EXAMPLE HEALTH — Support Request"
    /**
     * Each newline is percent-encoded as %0A, so the body arrives with a blank line after the
     * prompt.
     */
    const val BODY = "How can we help?\n\n"

    /**
     * A `mailto:` URI with the readable [SUBJECT] and [BODY] percent-encoded as paired
     * `subject`/`body` query parameters.
     */
    fun mailtoUri(): String =
        "mailto:$ADDRESS" +
            "?subject=${encode(SUBJECT)}" +
            "&body=${encode(BODY)}"

    /** UTF-8 percent-encoding, with spaces as `%20` (not `+`) for URI-query friendliness. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
