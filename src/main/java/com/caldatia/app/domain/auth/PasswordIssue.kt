package com.caldatia.app.domain.auth

/** An obvious-mistake problem with a password candidate, reported before any backend round trip. */
enum class PasswordIssue {
    /**
     * Only the first failing check is reported, in this order.
     */
    Required,
    TooShort,
    NeedsLetterAndNumber,
}
