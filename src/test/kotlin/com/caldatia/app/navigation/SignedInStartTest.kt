/*
 * Drives MainActivity for a signed-in account whose onboarding progress is seeded through the
 * application's repositories, then checks which screen appears and which checkpoint is stored
 * afterwards. Each test calls signedIn to create a new account and advance it to a checkpoint,
 * then launch to start the activity past the splash, then taps and polls for text with
 * waitForText. Repository calls go through onApp, so they run off the main thread while the
 * compose rule keeps the main looper turning.
 */
package com.caldatia.app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.AppTestRunner
import com.caldatia.app.MainActivity
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ProfileDraft
import com.caldatia.app.domain.session.ProfileSubject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * A signed-in user starts MainActivity at the onboarding checkpoint that an earlier run left:
 * jobs 6 to 8, the relaunch past onboarding and a reminder opened from its notification.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SignedInStartTest {
    // Effects resume on the main thread as on a device, not on the thread that completes them.
    private val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * FreshFirebase is the outer rule, so its after() runs only once the inner compose rule has
     * torn down and the activity is closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshFirebase()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<NisaMedApplication>()

    /** Signs a new account up and walks it through onboarding up to [checkpoint]; returns its user id. */
    private fun signedIn(checkpoint: OnboardingCheckpoint): String = onApp(compose) {
        app.authRepository.createEmailAccount("ana-${UUID.randomUUID()}@example.com", "secret123")
        // Checkpoints compare by their enum order, and each step runs only when the target lies
        // past it. PROFILE runs no step. NOTIFICATIONS saves the profile. SUCCESS also
        // acknowledges notifications. COMPLETE runs all three.
        if (checkpoint > OnboardingCheckpoint.PROFILE) {
            app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
        }
        if (checkpoint > OnboardingCheckpoint.NOTIFICATIONS) app.profileRepository.acknowledgeNotifications()
        if (checkpoint > OnboardingCheckpoint.SUCCESS) app.profileRepository.completeOnboarding()
        (app.authRepository.session.first() as AppSession.SignedIn).account.userId
    }

    /**
     * Reads the stored checkpoint after a test has closed its activity; the !! makes a missing
     * current account fail the test.
     */
    private fun checkpoint() = onApp(compose) { app.profileRepository.currentAccount()!!.checkpoint }

    /**
     * Every launch waits out the splash before returning, so a test's first wait already sees the
     * start route, not the splash.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { passSplash(compose) }

    @Test fun profileSetupSavesThePreferredName() {
        val owner = signedIn(OnboardingCheckpoint.PROFILE)
        // A subject the stored account already has is prefilled and saved again.
        onApp(compose) { app.sessionStore.update(owner) { it.copy(subject = ProfileSubject.SOMEONE_ELSE) } }
        launch().use {
            waitForText(compose, "Set up your profile")
            // The profile screen is expected to hold a single text field, because onNode fails
            // when hasSetTextAction matches none or several.
            compose.onNode(hasSetTextAction()).performTextInput("Ana")
            compose.onNodeWithText("Continue", substring = true).performClick()
            waitForText(compose, "Stay on track with", substring = true)
        }
        val account = onApp(compose) { app.profileRepository.currentAccount()!! }
        // Name and checkpoint form one pair, so a failure reports both values together.
        assertEquals("Ana" to OnboardingCheckpoint.NOTIFICATIONS, account.preferredName to account.checkpoint)
        assertEquals(ProfileSubject.SOMEONE_ELSE, account.subject)
    }

    @Test fun notificationStepLeadsToSuccess() {
        signedIn(OnboardingCheckpoint.NOTIFICATIONS)
        launch().use {
            compose.onNodeWithText("Allow notifications").performClick()
            // waitForText matches the whole text by default, so the curly apostrophe must be the
            // same one the screen shows.
            waitForText(compose, "You’re all set!")
        }
        assertEquals(OnboardingCheckpoint.SUCCESS, checkpoint())
    }

    @Test fun successOpensTheDashboard() {
        signedIn(OnboardingCheckpoint.SUCCESS)
        launch().use {
            compose.onNodeWithText("Go to Dashboard", substring = true).performClick()
            waitForText(compose, "Next dose")
        }
        assertEquals(OnboardingCheckpoint.COMPLETE, checkpoint())
    }

    @Test fun relaunchWhenSignedInGoesPastOnboarding() {
        signedIn(OnboardingCheckpoint.COMPLETE)
        launch().use { waitForText(compose, "Next dose") }
    }

    @Test fun reminderOpenIntentReachesTheDoseDetail() {
        val owner = signedIn(OnboardingCheckpoint.COMPLETE)
        // Seeds a medication with one 08:00 time for today and keeps the id of the first
        // occurrence that saveNewMedication returns. The open intent carries that id both in its
        // data URI and as the occurrence_id extra.
        val occurrenceId = onApp(compose) {
            app.medicationRepository.ensurePrimarySubject(owner, "Ana")
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val now = System.currentTimeMillis()
            val draft = AddMedicationDrafts.addTime(AddMedicationDrafts.initial(today), ReminderTime(8, 0))
                .copy(name = "Metformin", dosage = "10 mg")
            val plan = AddMedicationDrafts.toPlan(
                draft, owner, now, zone, UUID.randomUUID().toString(), listOf(UUID.randomUUID().toString()), today,
                app.medicationRepository.selectedSubject(owner)!!.id,
            )
            app.medicationRepository.saveNewMedication(plan, now, draft).first().id
        }
        val open = Intent(app, MainActivity::class.java)
            .setData(Uri.parse("nisa://reminder/open/$occurrenceId"))
            .putExtra("occurrence_id", occurrenceId)
        launch(open).use {
            // Both texts must appear within the wait; each is matched in full, not as a substring.
            waitForText(compose, "Reminder")
            waitForText(compose, "Metformin")
        }
    }
}
