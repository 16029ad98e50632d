/*
 * Drives the main screens of MainActivity under Robolectric. Each test starts from an account that
 * is signed up, onboarded and given a primary subject through the application's repositories.
 * Medications are seeded with saveMedication and doses answered with DoseResponses.respond before
 * any activity opens. onMain then launches MainActivity, waits out the splash and the dashboard's
 * first load, and passes the activity to the test for taps and for reading the intents it starts.
 * awaitCondition polls in real time with compose idling between checks, and waitFor builds on it
 * to find text on screen.
 */
package com.caldatia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.MainActivity
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.account.AccountProfilePhoto
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.ProfileDraft
import com.caldatia.app.navigation.passSplash
import com.caldatia.app.reminder.DoseResponses
import com.caldatia.app.reminder.ReminderIntents
import com.caldatia.app.ui.report.ShadowPdfDocument
import com.caldatia.app.ui.report.ShadowPdfRenderer
import com.caldatia.app.ui.report.ShadowPdfRendererPage
import com.google.firebase.FirebaseApp
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.caldatia.app.domain.update.ReleaseUpdate
import com.caldatia.stubs.update.UpdateServer
import java.nio.file.Path
import org.junit.Test
import com.caldatia.app.AppTestRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

/** Jobs of the main screens through MainActivity, each starting signed in past onboarding. */
@RunWith(AppTestRunner::class)
class MainScreensJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<NisaMedApplication>()

    /**
     * Runs after every test, passed or failed. Signing out and clearing FirebaseApp keep the next
     * test from inheriting this session. holdWelcomeRedirect lives outside the test instance, so
     * it is reset here.
     */
    @After fun signOut() {
        runBlocking { app.authRepository.signOut() }
        FirebaseApp.clearInstancesForTest()
        AccountDeletionNavigation.holdWelcomeRedirect = false
    }

    @Test fun takenSnoozeAndSkipFromTheDoseDetailThenAStatusCorrection() {
        val owner = signedIn()
        // Three reminder times give the doses used below. In time order, the earliest is answered
        // Taken, the next Snooze and the third Skip.
        val doses = saveMedication(owner, "Metformin", ReminderTime(8, 0), ReminderTime(13, 0), ReminderTime(20, 0))
            .sortedBy { it.scheduledAtEpochMillis }
        // Each pair is a button to tap and the lifecycle state the occurrence must then reach.
        listOf("Taken" to "TAKEN", "Snooze 10 min" to "SNOOZED", "Skip" to "SKIPPED").forEachIndexed { i, (button, result) ->
            onDoseDetail(doses[i].id, button) { awaitCondition { stateOf(doses[i].id) == result } }
        }
        // The dose answered Taken is reopened and corrected, so a final SKIPPED shows the
        // correction replaced TAKEN.
        onDoseDetail(doses[0].id, "Correct status") {
            compose.onNodeWithText("Mark as Skipped").performClick()
            waitFor("Status updated")
        }
        assertEquals("SKIPPED", stateOf(doses[0].id))
    }

    @Test fun historyShowsOnlyTheChosenStatus() {
        val owner = signedIn()
        // Both answers are recorded before the activity opens: Metformin taken, Aspirin skipped.
        respond(saveMedication(owner, "Metformin", ReminderTime(8, 0)).first(), ReminderIntents.ACTION_TAKEN)
        respond(saveMedication(owner, "Aspirin", ReminderTime(9, 0)).first(), ReminderIntents.ACTION_SKIPPED)
        onMain {
            compose.onNodeWithText("History").performClick()
            waitFor("Aspirin")
            // The first node reading Taken is tapped as the status filter. After that, Metformin
            // must show and no Aspirin node may remain.
            compose.onAllNodesWithText("Taken").onFirst().performClick()
            waitFor("Metformin")
            compose.onAllNodesWithText("Aspirin").assertCountEquals(0)
        }
    }

    @Test fun refillTrackerUpdatesTheSupplyQuantity() {
        // A non-null supply turns trackSupply on and becomes the supply quantity, here 20.
        saveMedication(signedIn(), "Metformin", ReminderTime(8, 0), supply = "20")
        onMain {
            compose.onNodeWithText("Refill Tracker").performScrollTo().performClick()
            waitFor("20 tablets remaining")
            compose.onNodeWithText("Update quantity").performClick()
            // The quantity dialog is expected to hold the only text field, since onNode fails on
            // several matches.
            compose.onNode(hasSetTextAction()).performTextInput("35")
            compose.onNodeWithText("Save").performClick()
            waitFor("35 tablets remaining")
        }
    }

    @Test fun familyMemberIsAddedSwitchedToAndArchived() {
        val owner = signedIn()
        onMain {
            compose.onNodeWithText("Family Care").performScrollTo().performClick()
            compose.onNodeWithText("Add Family Member").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Maria")
            compose.onNodeWithText("Add").performClick()
            waitFor("Family member added")

            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Family Profiles").performClick()
            waitFor("Maria")
            compose.onNodeWithText("Select").performScrollTo().performClick()
            // Checks the switch in the repository itself, not just on screen, by polling the
            // selected subject's display name.
            awaitCondition { runBlocking { app.medicationRepository.selectedSubject(owner)?.displayName } == "Maria" }

            waitFor("Next dose")
            compose.onNodeWithText("Family Care").performScrollTo().performClick()
            waitFor("Maria")
            compose.onNodeWithText("Remove").performScrollTo().performClick()
            // After the first tap, more than one node reads Remove, and the last of them is tapped
            // to finish the removal.
            compose.onAllNodesWithText("Remove").onLast().performClick()
            waitFor("Family member removed")
            waitFor("Past people")
        }
    }

    /**
     * The PDF shadows replace Android's PdfDocument and PdfRenderer for this test only.
     */
    @Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    @Test fun reportPdfIsGeneratedAndItsFirstPageShown() {
        val owner = signedIn()
        // A dose one to two minutes ago: planned from three minutes ago, taken now.
        val zone = ZoneId.systemDefault()
        // Worked through: at 10:05:30, due is 10:04:30, so the reminder time is 10:04. Planning
        // starts 180,000 ms earlier, at 10:02:30, when 10:04 still lies ahead, so a dose for today
        // is created.
        val due = Instant.ofEpochMilli(System.currentTimeMillis() - 60_000).atZone(zone)
        val dose = saveMedication(owner, "Metformin", ReminderTime(due.hour, due.minute), plannedAgoMillis = 180_000).first()
        respond(dose, ReminderIntents.ACTION_TAKEN)
        onMain {
            compose.onNodeWithText("This week").performScrollTo().performClick()
            compose.onNodeWithText("Generate Report").performClick()
            waitFor("Report Preview")
            awaitCondition {
                compose.onAllNodesWithContentDescription("Report page 1").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /** Android's own image decoding (native graphics), so a file that is not an image fails as on a device. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun profilePhotoIsPickedCroppedShownAndRemoved() {
        val owner = signedIn()
        // A real 800 by 600 PNG is written to the cache, so native decoding accepts it as a
        // picture.
        val picture = File(app.cacheDir, "picked.png")
        picture.outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val stored = File(app.filesDir, "profile_photos/${AccountProfilePhoto.fileName(owner)}")
        onMain {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Profile").performClick()
            compose.onNodeWithText("Change Photo").performClick()
            answerPicker(it, picture)
            waitFor("Use photo")
            compose.onNodeWithText("Use photo").performClick()
            awaitCondition { compose.onAllNodesWithContentDescription("Profile photo").fetchSemanticsNodes().isNotEmpty() }
            // The stored file must be 512 pixels wide, against the 800-pixel source.
            assertEquals(512, BitmapFactory.decodeFile(stored.path).width)

            compose.onNodeWithText("Remove Photo").performScrollTo().performClick()
            // Removal is awaited through the text A appearing before the file's absence is
            // checked.
            waitFor("A")
            assertFalse(stored.exists())

            compose.onNodeWithText("Change Photo").performClick()
            // A text file under the same picker URI shape fails native decoding and must end in
            // the error message, not in the crop step.
            answerPicker(it, File(app.cacheDir, "notes.txt").apply { writeText("not a picture") })
            waitFor("Couldn't use that photo. Try another.")
        }
    }

    @Test fun deleteAccountThroughReauthenticationReachesAccountDeleted() {
        // No platform credential service: CredentialManager asks the provider that the manifest declares.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Google sign-in needs an Activity, so a plain one is built and set up just for this call.
        runBlocking { app.authRepository.signInWithGoogle(Robolectric.buildActivity(Activity::class.java).setup().get()) }
        // Finishes onboarding for the Google account the same way signedIn does for an email
        // account.
        completeOnboarding()
        // Past the stand-in's five-minute recent-login window, so deletion asks to confirm the account.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        onMain {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Delete Account").performScrollTo().performClick()
            compose.onNodeWithText("I'm switching to another app").performScrollTo().performClick()
            compose.onNodeWithText("Continue").performScrollTo().performClick()
            compose.onNodeWithText("Continue to account deletion").performScrollTo().performClick()
            // By this point several nodes read Delete Account. filterToOne keeps the single
            // clickable one and fails on none or several.
            compose.onAllNodesWithText("Delete Account").filterToOne(hasClickAction()).performScrollTo().performClick()
            waitFor("Confirm with Google")
            compose.onNodeWithText("Confirm with Google").performScrollTo().performClick()
            waitFor("Account deleted")
        }
        // Afterwards the session must be in any state other than SignedIn.
        assertTrue(runBlocking { app.authRepository.session.first() } !is AppSession.SignedIn)
    }

    @Test fun helpArticleAndContactMail() {
        signedIn()
        onMain {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Help & Support").performClick()
            compose.onNodeWithText("Reminders & Notifications").performClick()
            compose.onNodeWithText("Taken and Skip").performClick()
            waitFor("Swiping the Android notification away", substring = true)
            compose.onNodeWithContentDescription("Back").performClick()
            // Two Backs lead from the article through its topic list to Help & Support, where the
            // support address is shown.
            compose.onNodeWithContentDescription("Back").performClick()
            val shown = com.caldatia.app.domain.support.SupportMail.ADDRESS
            compose.onNodeWithText(shown).performScrollTo().assertExists()
            compose.onNodeWithText("Contact Support").performScrollTo().performClick()
            // The tap's started intent must be a SENDTO mail. Only the part before ? is compared,
            // so any query after the address is ignored.
            val mail = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:$shown", mail.dataString!!.substringBefore('?'))
        }
    }

    @Test fun simpleModeIsSwitchedOnInSettings() {
        signedIn()
        onMain {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Settings").performClick()
            waitFor("Simple Mode")
            // The first toggleable node on Settings is tapped as Simple Mode's switch. The
            // repository check below confirms that the right one was hit.
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            awaitCondition { runBlocking { app.profileRepository.currentAccount()!!.simpleMode } }
        }
    }

    @Test fun termsLinkOpensInTheBrowser() {
        signedIn()
        onMain {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.onNodeWithText("Terms & Privacy").performClick()
            compose.onNodeWithText("Terms of Use").performClick()
            val view = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(com.caldatia.app.domain.legal.NisaLegalLinks.TERMS, view.dataString)
        }
    }

    @Test fun updateCardFromTheUpdateServerLaterAndDownload() {
        // Starts the local update server from a keystore and a JSON file before any account
        // exists, so the dashboard's update check can find a release.
        val server = UpdateServer.start(
            Path.of("target/update-server/server.p12"), "changeit".toCharArray(),
            Path.of("stubs/update-server/android.json"), 443,
        )
        // finally stops the server even when an assertion fails, so its port is free for later
        // tests.
        try {
            signedIn()
            onMain {
                waitFor("Update available")
                compose.onNodeWithText("Update").performScrollTo().performClick()
                val download = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, download.action)
                // The started download must point at a URL that ReleaseUpdate.isApprovedDownload
                // accepts.
                assertTrue(ReleaseUpdate.isApprovedDownload(download.dataString!!))
                compose.onNodeWithText("Later").performScrollTo().performClick()
                // Later must remove the card immediately, within the same launch.
                compose.onAllNodesWithText("Update available").assertCountEquals(0)
            }
            // A restart checks again and still finds that version dismissed.
            onMain {
                compose.waitForIdle()
                // The second launch idles compose and then waits a further real second, giving the
                // update check time to finish before the card's absence is asserted.
                Thread.sleep(1_000)
                compose.onAllNodesWithText("Update available").assertCountEquals(0)
            }
        } finally {
            server.stop()
        }
    }

    /**
     * Creates a new email account under a random name so that tests never share a user, then
     * finishes onboarding and returns the user id.
     */
    private fun signedIn(): String = runBlocking {
        app.authRepository.createEmailAccount("ana-${UUID.randomUUID()}@example.com", "secret123")
        completeOnboarding()
    }

    /**
     * Takes the signed-in account through profile, notification acknowledgement and completion, in
     * that order. It then ensures a primary subject, which saveMedication needs for
     * selectedSubject(owner)!!.
     */
    private fun completeOnboarding(): String = runBlocking {
        app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
        app.profileRepository.acknowledgeNotifications()
        app.profileRepository.completeOnboarding()
        val owner = (app.authRepository.session.first() as AppSession.SignedIn).account.userId
        app.medicationRepository.ensurePrimarySubject(owner, "Ana")
        owner
    }

    private fun saveMedication(
        owner: String,
        name: String,
        vararg times: ReminderTime,
        supply: String? = null,
        plannedAgoMillis: Long = 0,
    ): List<DoseOccurrenceEntity> = runBlocking {
        val zone = ZoneId.systemDefault()
        // plannedAgoMillis moves only the planning instant back; for example, 180,000 moves it
        // three minutes earlier. today still comes from the real clock.
        val now = System.currentTimeMillis() - plannedAgoMillis
        val today = LocalDate.now(zone)
        // Each time is folded into the draft in turn, starting from today's initial draft.
        val draft = times.fold(AddMedicationDrafts.initial(today)) { d, time -> AddMedicationDrafts.addTime(d, time) }
            .copy(name = name, dosage = "10 mg", trackSupply = supply != null, supplyQuantity = supply.orEmpty())
        val plan = AddMedicationDrafts.toPlan(
            draft, owner, now, zone, UUID.randomUUID().toString(), times.map { UUID.randomUUID().toString() }, today,
            app.medicationRepository.selectedSubject(owner)!!.id,
        )
        app.medicationRepository.saveNewMedication(plan, now, draft)
    }

    private fun respond(dose: DoseOccurrenceEntity, action: String) =
        assertTrue(runBlocking { DoseResponses.respond(app, dose.id, action, 10) })

    private fun stateOf(occurrenceId: String) =
        runBlocking { app.database.reminderDao().getOccurrence(occurrenceId)?.lifecycleState }

    /**
     * use closes the scenario after block, so every onMain call is a separate launch. The activity
     * is captured through onActivity because tests need it for shadows.
     */
    private fun onMain(block: (MainActivity) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        passSplash(compose)
        waitFor("Next dose")
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        block(activity!!)
    }

    /** Waits in real time: Robolectric's clock stands still while Room and DataStore work on their threads. */
    private fun awaitCondition(condition: () -> Boolean) {
        // 500 rounds of a 20 ms sleep give about ten seconds plus idling time. A last check after
        // the loop fails with the message.
        repeat(500) {
            if (condition()) return
            Thread.sleep(20)
            compose.waitForIdle()
        }
        check(condition()) { "still not satisfied after ten seconds" }
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        awaitCondition { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the photo picker as Android does: a content URI of the picked file, readable by the app. */
    private fun answerPicker(activity: MainActivity, picked: File) {
        // A content URI shaped like the system photo picker's and ending in the file name; the
        // shadow resolver serves its stream from the file.
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/${picked.name}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { picked.inputStream() }
        // The app must have requested ACTION_PICK_IMAGES. The result goes back to that same
        // request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // RESULT_OK carries the URI with a read grant, as the real picker returns it.
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** Opens the dose as a reminder notification does and taps [button] once the dose has loaded. */
    private fun onDoseDetail(occurrenceId: String, button: String, block: () -> Unit) {
        // Uses the same data URI and occurrence_id extra as a reminder notification's open intent.
        val open = Intent(app, MainActivity::class.java)
            .setData(Uri.parse("nisa://reminder/open/$occurrenceId"))
            .putExtra("occurrence_id", occurrenceId)
        ActivityScenario.launch<MainActivity>(open).use {
            passSplash(compose)
            // The button appearing is what shows that the dose has loaded.
            waitFor(button)
            compose.onNodeWithText(button).performScrollTo().performClick()
            block()
        }
    }
}
