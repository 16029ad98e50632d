/*
 * Table checks for CredentialRules. Email must have a user part, an "@", a domain with a dot and a
 * top-level name longer than one letter, with surrounding spaces trimmed and inner spaces refused.
 * Password checks return the first failing rule in the order required, length, then letters and
 * digits, and null when all pass.
 */
package com.caldatia.app.domain.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CredentialRulesTest {
    @Test fun emailNeedsAUserADomainAndATopLevelName() {
        assertTrue(CredentialRules.isValidEmail("  ana.b+test@mail.example.org "))
        listOf("", "ana", "ana@", "@mail.example", "ana@mail", "ana@mail.c", "a na@mail.example").forEach {
            // Each failing input is passed as the assertion message, so a failure names the case.
            assertFalse(it, CredentialRules.isValidEmail(it))
        }
    }

    @Test fun passwordReportsTheFirstFailingRule() {
        assertEquals(PasswordIssue.Required, CredentialRules.passwordIssue(""))
        // "abc1" mixes letters and digits but is four characters long, so length is checked before
        // the mix.
        assertEquals(PasswordIssue.TooShort, CredentialRules.passwordIssue("abc1"))
        assertEquals(PasswordIssue.NeedsLetterAndNumber, CredentialRules.passwordIssue("12345678"))
        assertEquals(PasswordIssue.NeedsLetterAndNumber, CredentialRules.passwordIssue("abcdefgh"))
        assertNull(CredentialRules.passwordIssue("abcdefg1"))
    }
}
