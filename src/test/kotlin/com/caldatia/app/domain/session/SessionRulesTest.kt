/*
 * Checks three session rules. `ReminderOwnerResolver` picks the reminder owner in a fixed order:
 * an explicit stored session, then the Firebase user, then a single stored account. `launchTarget`
 * maps a session and its onboarding checkpoint to the first screen.
 * `AccountSessionRecords.without` drops one account's entries.
 */
package com.caldatia.app.domain.session

import com.caldatia.app.domain.account.AccountSessionRecords
import com.caldatia.app.domain.session.ReminderOwnerResolver.Decision
import com.caldatia.app.domain.session.ReminderOwnerResolver.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionRulesTest {
    @Test fun reminderOwnerIsTheStoredOwnerElseFirebaseElseTheOnlyStoredAccount() {
        // A stored active owner wins even when Firebase and stored accounts name others.
        assertEquals(Decision("a", Source.STORED_ACTIVE), ReminderOwnerResolver.resolve(ReminderSession.Active("a"), "b", listOf("c")))
        // An explicit sign-out gives no owner, even with a Firebase user present.
        assertEquals(Decision(null, Source.EXPLICIT_SIGN_OUT), ReminderOwnerResolver.resolve(ReminderSession.SignedOut, "b", listOf("c")))
        assertEquals(Decision("b", Source.FIREBASE), ReminderOwnerResolver.resolve(ReminderSession.Unset, "b", listOf("c")))
        // The blank Firebase id is ignored. Stored ids are trimmed, blanks are dropped and the two
        // "c" values collapse to one, so a single account remains.
        assertEquals(Decision("c", Source.SINGLE_STORED_ACCOUNT), ReminderOwnerResolver.resolve(ReminderSession.Unset, " ", listOf(" c", "c", "")))
        // Two different stored accounts leave the choice open, so there is no owner.
        assertEquals(Decision(null, Source.NONE), ReminderOwnerResolver.resolve(ReminderSession.Unset, null, listOf("c", "d")))
    }

    @Test fun launchTargetFollowsTheOnboardingCheckpoint() {
        fun signedIn(checkpoint: OnboardingCheckpoint) =
            AppSession.SignedIn(LocalAccount("u", null, null, "Ana", "u", null, false, null, checkpoint))
        // While the session is still Unknown there is no target yet.
        assertNull(launchTarget(AppSession.Unknown))
        assertEquals(LaunchTarget.Welcome, launchTarget(AppSession.SignedOut))
        assertEquals(
            listOf(LaunchTarget.ProfileSetup, LaunchTarget.Notifications, LaunchTarget.Success, LaunchTarget.Dashboard),
            listOf(OnboardingCheckpoint.PROFILE, OnboardingCheckpoint.NOTIFICATIONS, OnboardingCheckpoint.SUCCESS, OnboardingCheckpoint.COMPLETE)
                .map { launchTarget(signedIn(it)) },
        )
    }

    @Test fun removingTheActiveReminderUserLeavesNoActiveUser() {
        val records = AccountSessionRecords(mapOf("a" to "{}", "b" to "{}"), mapOf("a" to "s"), mapOf("a" to true), "a")
        // Removing the active user drops its entries from all three maps and clears the active id.
        assertEquals(AccountSessionRecords(mapOf("b" to "{}"), emptyMap(), emptyMap(), null), records.without("a"))
        // Removing another account leaves the active id alone.
        assertEquals("a", records.without("b").activeReminderUserId)
    }
}
