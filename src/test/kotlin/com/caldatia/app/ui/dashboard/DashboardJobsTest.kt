/*
 * Drives MainActivity under Robolectric to check the dashboard's dose lines, its missed-dose count
 * and a voice switch whose state is stored per account. Each test signs in a fresh onboarded user
 * through SignedInSteps and seeds data before launching the activity, so the screen sees that data
 * on its first load. Afterwards the stored state is read back from the app.
 */
package com.caldatia.app.ui.dashboard

import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.caldatia.app.AppTestRunner
import com.caldatia.app.MainActivity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.navigation.FreshFirebase
import com.caldatia.app.navigation.passSplash
import com.caldatia.app.navigation.waitForText
import com.caldatia.app.ui.medication.SignedInSteps
import com.caldatia.app.ui.medication.SignedInSteps.app
import com.caldatia.app.ui.medication.SignedInSteps.care
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 9 and 20 on screen, through MainActivity: the dashboard's doses and the voice switch. */
@RunWith(AppTestRunner::class)
// A tall screen holds the whole form, so every control is tapped where it stands.
@Config(qualifiers = "w400dp-h2000dp")
class DashboardJobsTest {
    private val compose = createEmptyComposeRule()
    /**
     * FreshFirebase is the outer rule, so it is set up before the compose rule and torn down after
     * it. The empty compose rule launches nothing, which is why each test starts MainActivity
     * itself.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshFirebase()).around(compose)

    @After fun signOut() = SignedInSteps.signOut()

    @Test fun showsTheNextDoseAndMissedDoses() {
        val owner = SignedInSteps.onboarded()
        SignedInSteps.saveMedication(owner, "Metformin", "10 mg", ReminderTime(23, 59))
        // One dose of the same schedule went unanswered three hours ago.
        val schedule = care(owner).schedules.single()
        val now = System.currentTimeMillis()
        runBlocking {
            // The row is scheduled at now minus 10,800,000 ms and closed at now minus 3,600,000 ms
            // while still UNACKNOWLEDGED, so it is already past and closed when the activity
            // loads.
            app.database.reminderDao().insertOccurrence(
                DoseOccurrenceEntity(
                    "missed-${schedule.id}", schedule.id, schedule.medicationId, owner, now - 3 * 3_600_000L, "UTC",
                    lifecycleState = "UNACKNOWLEDGED", closedAtEpochMillis = now - 3_600_000L,
                ),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            passSplash(compose)
            waitForText(compose, "1 missed dose")
            waitForText(compose, "10 mg")
            // Waits for exactly two nodes with the name. If the count stays off for 5 s, waitUntil
            // throws and the test fails.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Metformin").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test fun voiceSwitchTurnsSpokenRemindersOnForTheAccount() {
        val owner = SignedInSteps.onboarded()
        ActivityScenario.launch(MainActivity::class.java).use {
            passSplash(compose)
            waitForText(compose, "Next dose")
            compose.onNodeWithText("Voice Reminders").performClick()
            waitForText(compose, "Applies to this account")
            // onNode fails unless exactly one toggleable node is on screen.
            compose.onNode(isToggleable()).performClick()
            // The switch shows the stored value, so it turns on once the account's setting is saved.
            compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        }
        // This is read after the scenario has closed, so the value comes from the store and not
        // from the screen.
        assertTrue(runBlocking { app.observeVoiceReminderEnabled(owner).first() })
    }
}
