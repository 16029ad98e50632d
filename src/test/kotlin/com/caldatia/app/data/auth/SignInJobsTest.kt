/*
 * Drives sign-up, sign-in, sign-out, password reset and account erasure through the application
 * object that the runner starts, so the repositories under test are the ones that application
 * wires together. Each test makes its own users, with a random email or phone number, because
 * stored accounts persist between tests. Verification codes and reset mails go nowhere; the tests
 * read them back from log lines under one tag. ShadowSystemClock advances make a sign-in stale, so
 * erasure must reauthenticate first. @Before checks that Firebase came up, and @After clears its
 * static instances and the deletion hold around every test.
 */
package com.caldatia.app.data.auth

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.account.DeletionAuthResult
import com.caldatia.app.domain.account.ReauthProvider
import com.caldatia.app.domain.auth.AuthErrorCode
import com.caldatia.app.domain.auth.AuthOutcome
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ReminderSession
import com.caldatia.stubs.google.LocalGoogleCredentialProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.caldatia.app.AppTestRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

/** The sign-in jobs through the repositories that the application's ProductionVariantRuntime builds. */
@RunWith(AppTestRunner::class)
class SignInJobsTest {
    /**
     * The application the manifest names, which AppTestRunner has started with its content
     * providers installed; the cast fails if another Application class is configured.
     */
    private val app: NisaMedApplication = ApplicationProvider.getApplicationContext()
    private val auth get() = app.authRepository

    // Accounts of the session DataStore outlive a test, so each test has its own addresses.
    private val email = "${UUID.randomUUID()}@example.com"

    // The manifest's FirebaseInitProvider has configured FirebaseApp before the application started.
    @Before fun firebaseStarts() = assertTrue(FirebaseApp.getApps(app).isNotEmpty())

    // FirebaseApp and the deletion hold are static: the next test's application starts without them.
    @After fun firebaseStops() {
        FirebaseApp.clearInstancesForTest()
        // Reset so a hold left set by an erasure test does not carry into the next one.
        AccountDeletionNavigation.holdWelcomeRedirect = false
    }

    /**
     * Reads the first session value; a signed-out session fails the test with a ClassCastException
     * instead of returning a uid.
     */
    private fun signedInUid() = runBlocking { (auth.session.first() as AppSession.SignedIn).account.userId }

    /**
     * A plain Activity, taken through setup, for the Google and phone calls that take an activity.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test fun createsAnEmailAccount() = runBlocking {
        // Five characters are refused as weak and six accepted; a new account starts at the
        // PROFILE step of onboarding.
        assertEquals(AuthOutcome.Failed(AuthErrorCode.WeakPassword), auth.createEmailAccount(email, "12345"))
        assertEquals(AuthOutcome.SignedIn(OnboardingCheckpoint.PROFILE), auth.createEmailAccount(email, "123456"))
        val account = (auth.session.first() as AppSession.SignedIn).account
        assertEquals(email, account.email)

        auth.signOut()
        // After sign-out the address stays taken, whatever password is given.
        assertEquals(AuthOutcome.Failed(AuthErrorCode.EmailInUse), auth.createEmailAccount(email, "654321"))
    }

    @Test fun logsInWithItsPasswordOnly() = runBlocking {
        auth.createEmailAccount(email, "secret1")
        val uid = signedInUid()
        // Finishing onboarding is what makes the later sign-in report COMPLETE instead of PROFILE.
        app.profileRepository.completeOnboarding()
        auth.signOut()

        assertEquals(AuthOutcome.Failed(AuthErrorCode.WrongPassword), auth.signInWithEmail(email, "secret2"))
        // An unknown address gets the same WrongPassword as a wrong password, and neither attempt
        // signs anyone in.
        assertEquals(AuthOutcome.Failed(AuthErrorCode.WrongPassword), auth.signInWithEmail("nobody-$email", "secret1"))
        assertEquals(AppSession.SignedOut, auth.session.first())
        assertEquals(AuthOutcome.SignedIn(OnboardingCheckpoint.COMPLETE), auth.signInWithEmail(email, "secret1"))
        // The right password returns the same user that created the account.
        assertEquals(uid, signedInUid())
    }

    @Test fun sendsThePasswordResetMail() = runBlocking {
        auth.createEmailAccount(email, "secret1")
        auth.signOut()
        assertEquals(AuthOutcome.PasswordResetSent, auth.sendPasswordReset(email))
        // No mail leaves the test; the send is confirmed by its log line.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuthStandIn").any { "reset mail sent to $email" in it.msg })
    }

    @Test fun continuesWithGoogle() = runBlocking {
        // A device without the platform's credential service (Robolectric has one, with nobody behind it):
        // CredentialManager asks the provider that the manifest declares.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The first Google sign-in creates a user at the PROFILE step, with the address the local
        // credential provider hands out.
        assertEquals(AuthOutcome.SignedIn(OnboardingCheckpoint.PROFILE), auth.signInWithGoogle(activity()))
        val account = (auth.session.first() as AppSession.SignedIn).account
        assertEquals(LocalGoogleCredentialProvider.ACCOUNT_EMAIL, account.email)

        auth.signOut()
        auth.signInWithGoogle(activity())
        // A second sign-in with the same Google account finds the existing user instead of making
        // a new one.
        assertEquals(account.userId, signedInUid())
    }

    @Test fun deletesAfterGoogleReauthentication() = runBlocking {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        auth.signInWithGoogle(activity())
        val uid = signedInUid()
        // Six minutes on, the Google sign-in is no longer recent, so deleteNow asks for Google
        // reauthentication, with no phone number.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        assertEquals(DeletionAuthResult.NeedsRecentLogin(ReauthProvider.Google, null), app.accountErasure.deleteNow())
        assertEquals(DeletionAuthResult.Deleted, app.accountErasure.reauthenticateWithGoogleAndDelete(activity()))
        // After reauthentication the stored account record for the uid is gone.
        assertNull(app.sessionStore.account(uid))
    }

    @Test fun signsOutAndClearsTheReminderOwner() = runBlocking {
        auth.createEmailAccount(email, "secret1")
        val uid = signedInUid()
        // Makes this user the reminder owner and gives them a selected subject, both of which
        // sign-out must clear.
        app.sessionStore.setActiveReminderUserId(uid)
        app.sessionStore.setSelectedSubject(uid, "subject-1")

        auth.signOut()
        assertEquals(AppSession.SignedOut, auth.session.first())
        assertFalse(app.sessionStore.reminderSession() is ReminderSession.Active)
        assertNull(app.sessionStore.selectedSubjectId(uid).first())
    }

    @Test fun erasesTheAccountAndItsLocalData() = runBlocking {
        auth.createEmailAccount(email, "secret1")
        val uid = signedInUid()
        val now = System.currentTimeMillis()
        // Local data for this uid, one medication row and one saved photo file, both expected gone
        // after erasure.
        app.database.medicationDao().upsert(MedicationEntity("m-$uid", uid, "Aspirin", "100 mg", null, true, now, now))
        val photo = File(app.profileRepository.saveCroppedPhoto(byteArrayOf(1, 2, 3)))

        // The account was just created, so deleteNow finishes without asking for a new sign-in and
        // leaves no pending erasure uid behind.
        assertEquals(DeletionAuthResult.Deleted, app.accountErasure.deleteNow())
        assertEquals(AppSession.SignedOut, auth.session.first())
        assertEquals(0, app.database.medicationDao().countActive(uid))
        assertFalse(photo.exists())
        assertNull(app.sessionStore.account(uid))
        assertNull(app.sessionStore.pendingErasureUid())
        // The deleted email account can no longer sign in.
        assertEquals(AuthOutcome.Failed(AuthErrorCode.WrongPassword), auth.signInWithEmail(email, "secret1"))
    }

    @Test fun deletesAfterPhoneReauthentication() = runBlocking {
        // Seven random digits after the prefix give each run its own number, since stored accounts
        // outlive a test.
        val phone = "+1555" + (1_000_000..9_999_999).random()
        signInWithPhone(phone)
        val uid = signedInUid()
        // The sign-in is no longer recent: Firebase asks for a new one, here by phone code.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        assertEquals(DeletionAuthResult.NeedsRecentLogin(ReauthProvider.Phone, phone), app.accountErasure.deleteNow())

        // Requesting the code keeps the same pending state; the code itself only appears in the
        // log.
        assertEquals(
            DeletionAuthResult.NeedsRecentLogin(ReauthProvider.Phone, phone),
            app.accountErasure.requestPhoneCode(activity(), phone),
        )
        // The real code, taken from the newest log line for this number.
        val code = lastCode(phone)
        // A wrong code keeps the challenge for another try.
        assertEquals(DeletionAuthResult.Failed, app.accountErasure.completeAfterReauth(if (code == "000000") "111111" else "000000"))
        // The right code completes the deletion and signs out.
        assertEquals(DeletionAuthResult.Deleted, app.accountErasure.completeAfterReauth(code))
        assertEquals(AppSession.SignedOut, auth.session.first())
        assertNull(app.sessionStore.account(uid))
        // The number is free again: signing in with it makes a new user.
        signInWithPhone(phone)
        assertNotEquals(uid, signedInUid())
    }

    /**
     * Takes the last six characters of the newest matching message as the code; last throws
     * NoSuchElementException if no line for this number was logged.
     */
    private fun lastCode(phone: String) =
        ShadowLog.getLogsForTag("FirebaseAuthStandIn").last { "code for $phone" in it.msg }.msg.takeLast(6)

    /** A phone user, as another client of the Firebase project makes one: the app itself signs in by email or Google. */
    private fun signInWithPhone(phone: String) {
        val firebase = FirebaseAuth.getInstance()
        // Filled by onCodeSent and read after verifyPhoneNumber returns, so the code must already
        // have been sent by then or the !! below throws.
        var sentId: String? = null
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Automatic verification is ignored; the sign-in uses the code from the log.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) = Unit
            // A failed verification is rethrown, so the test fails at that point.
            override fun onVerificationFailed(error: FirebaseException) = throw error
            override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                sentId = verificationId
            }
        }
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(firebase).setPhoneNumber(phone).setCallbacks(callbacks).build())
        // Reading result throws if the sign-in task failed or has not completed, so the helper
        // returns only after a successful phone sign-in.
        firebase.signInWithCredential(PhoneAuthProvider.getCredential(sentId!!, lastCode(phone))).result
    }
}
