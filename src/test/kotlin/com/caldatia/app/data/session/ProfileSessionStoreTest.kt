/*
 * Checks ProfileSessionStore, a DataStore-backed session kept per owner id. The session holds
 * account records created by bind and changed by update, plus a selected subject, a voice reminder
 * switch, the active reminder user and a pending erasure id. Each test writes values for two
 * owners and then checks that reads, clears and eraseAccountSession touch only the owner they
 * name. Flows are read once with first(), next to the suspend readers, so both read paths are
 * covered.
 */
package com.caldatia.app.data.session

import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ReminderSession
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session DataStore outlives a test, so each test works on new owner ids. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until NisaMedApplication compiles
class ProfileSessionStoreTest {
    private val store = ProfileSessionStore(ApplicationProvider.getApplicationContext())
    private val owner = UUID.randomUUID().toString()
    private val other = UUID.randomUUID().toString()

    @Test fun accountsAreBoundUpdatedAndReadBack() = runBlocking {
        val bound = store.bind(owner, "ana@example.com", null)
        // The first bind creates the account, and its onboarding checkpoint starts at PROFILE.
        assertEquals(OnboardingCheckpoint.PROFILE, bound.checkpoint)
        // A later bind fills the phone and keeps the email it is not given.
        store.bind(owner, null, "+15550100")
        store.update(owner) { it.copy(preferredName = "Ana", checkpoint = OnboardingCheckpoint.COMPLETE) }
        assertNull(store.update(other) { error("no record to transform") })

        // Reads the raw snapshot map; getValue throws if the owner's account is missing.
        val account = store.snapshot.first().accounts.getValue(owner)
        assertEquals(listOf("ana@example.com", "+15550100", "Ana"), listOf(account.email, account.phone, account.preferredName))
        assertEquals(OnboardingCheckpoint.COMPLETE, store.account(owner)!!.checkpoint)
    }

    @Test fun selectedSubjectAndVoiceSwitchAreKeptPerOwner() = runBlocking {
        store.setSelectedSubject(owner, "subject-1")
        store.setSelectedSubject(other, "subject-2")
        store.setVoiceReminderEnabled(owner, true)
        assertEquals("subject-1", store.selectedSubjectId(owner).first())
        assertTrue(store.isVoiceReminderEnabled(owner) && store.observeVoiceReminderEnabled(owner).first())
        assertFalse(store.isVoiceReminderEnabled(other))

        store.setSelectedSubject(owner, null)
        store.setVoiceReminderEnabled(owner, false)
        assertNull(store.selectedSubjectId(owner).first())
        assertEquals("subject-2", store.selectedSubjectId(other).first())
        assertFalse(store.observeVoiceReminderEnabled(owner).first())
    }

    @Test fun pendingErasureIsClearedWithTheOwnersSession() = runBlocking {
        store.bind(owner, "ana@example.com", null)
        store.bind(other, "bo@example.com", null)
        store.setSelectedSubject(owner, "subject-1")
        store.setVoiceReminderEnabled(owner, true)
        // Making the owner the active reminder user gives ReminderSession.Active(owner).
        store.setActiveReminderUserId(owner)
        store.setPendingErasureUid(owner)
        assertEquals(ReminderSession.Active(owner), store.reminderSession())
        assertEquals(owner, store.pendingErasureUid())

        // Erasing the session also clears the pending erasure id, because that id named this
        // owner.
        store.eraseAccountSession(owner)

        assertNull(store.pendingErasureUid())
        assertNull(store.account(owner))
        assertNull(store.selectedSubjectId(owner).first())
        assertFalse(store.isVoiceReminderEnabled(owner))
        // The erased owner was the reminder owner, so reminders read as signed out.
        assertEquals(ReminderSession.SignedOut, store.observeReminderSession().first())
        // The other owner's account survives the erasure.
        assertEquals("bo@example.com", store.account(other)!!.email)
    }
}
