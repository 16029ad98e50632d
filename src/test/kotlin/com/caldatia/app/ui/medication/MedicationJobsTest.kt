/*
 * Walks the medication screens of MainActivity end to end: adding with times and dates answered in
 * the platform picker dialogs, refusing an empty name, listing and opening a detail, editing and
 * deleting. Every test starts from a fresh onboarded user and reaches the dashboard through
 * onDashboard. Afterwards it reads the saved rows through care, so a test passes only if the
 * screen both updates and writes the expected medication, schedule and occurrence data.
 */
package com.caldatia.app.ui.medication

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.caldatia.app.AppTestRunner
import com.caldatia.app.MainActivity
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.navigation.FreshFirebase
import com.caldatia.app.navigation.passSplash
import com.caldatia.app.navigation.waitForText
import com.caldatia.app.ui.medication.SignedInSteps.care
import com.caldatia.app.ui.medication.SignedInSteps.onboarded
import com.caldatia.app.ui.medication.SignedInSteps.pickDate
import com.caldatia.app.ui.medication.SignedInSteps.pickTime
import com.caldatia.app.ui.medication.SignedInSteps.saveMedication
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 10 to 13 through MainActivity: add, list and detail, edit, delete. */
@RunWith(AppTestRunner::class)
// A tall screen holds the whole form, so every control is tapped where it stands.
@Config(qualifiers = "w400dp-h2000dp")
class MedicationJobsTest {
    private val compose = createEmptyComposeRule()
    /**
     * FreshFirebase wraps the compose rule, so it is set up first and torn down last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshFirebase()).around(compose)

    @After fun signOut() = SignedInSteps.signOut()

    /**
     * Launches MainActivity and waits past the splash until the dashboard shows "Next dose". It
     * then runs [block] and closes the activity when [block] returns or throws.
     */
    private fun onDashboard(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        passSplash(compose)
        waitForText(compose, "Next dose")
        block()
    }

    private fun openAddScreen() {
        compose.onNodeWithText("+ Add medication").performClick()
        waitForText(compose, "Save medication")
    }

    /**
     * Finds the one editable field whose text matches [placeholder] and types into it. The lookup
     * fails if no field, or more than one, shows that text.
     */
    private fun type(placeholder: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text)

    @Test fun addsAMedicationWithTwoTimesEveryDay() {
        val owner = onboarded()
        onDashboard {
            openAddScreen()
            type("Medication name", "Aspirin")
            type("e.g. 1 tablet", "100 mg")
            // Each tap on Add time opens a time dialog that pickTime answers, so the two taps add
            // 8:00 and 20:00.
            compose.onNodeWithText("Add time").performClick()
            pickTime(compose, 8, 0)
            compose.onNodeWithText("Add time").performClick()
            pickTime(compose, 20, 0)
            compose.onNodeWithText("Save medication").performClick()
            // A saved medication closes the form.
            waitForText(compose, "Next dose")
        }
        val saved = care(owner)
        assertEquals(listOf("Aspirin" to "100 mg"), saved.medications.map { it.name to it.dosage })
        // 127 is 0b1111111, with all seven weekday bits set, which is the mask of a daily
        // schedule. Sorting by hour makes the check independent of row order.
        assertEquals(listOf(8 to 127, 20 to 127), saved.schedules.map { it.localHour to it.daysOfWeekMask }.sortedBy { it.first })
        // Saving also writes dose occurrences for the new schedules.
        assertTrue(saved.occurrences.isNotEmpty())
    }

    @Test fun refusesAnEmptyNameThenAddsSpecificWeekdaysWithAnEndDate() {
        val owner = onboarded()
        val end = LocalDate.now().plusDays(10)
        onDashboard {
            openAddScreen()
            compose.onNodeWithText("Add time").performClick()
            pickTime(compose, 9, 30)
            // No name has been entered yet, so this save must show the error and store nothing.
            compose.onNodeWithText("Save medication").performClick()
            waitForText(compose, "Enter a medication name.")
            assertTrue(care(owner).medications.isEmpty())

            type("Medication name", "Vitamin D")
            compose.onNodeWithText("Specific days").performClick()
            compose.onNodeWithText("Mon").performClick()
            compose.onNodeWithText("Wed").performClick()
            compose.onNodeWithText("End date").performClick()
            compose.onNodeWithText("Choose date").performClick()
            pickDate(compose, end)
            compose.onNodeWithText("Save medication").performClick()
            waitForText(compose, "Next dose")
        }
        val schedule = care(owner).schedules.single()
        // The test expects Mon as bit 1 and Wed as bit 4, so the two chosen days give a mask of 5.
        assertEquals(1 or 4, schedule.daysOfWeekMask)
        // The end date is stored as LocalDate's ISO text, in yyyy-MM-dd form.
        assertEquals("ON_DATE" to end.toString(), schedule.endMode to schedule.endLocalDate)
    }

    @Test fun listsMedicationsAndOpensTheDetail() {
        saveMedication(onboarded(), "Metformin", "10 mg", ReminderTime(8, 0))
        onDashboard {
            compose.onNodeWithText("Medications").performClick()
            waitForText(compose, "Metformin")
            compose.onNodeWithText("10 mg").assertExists()
            compose.onNodeWithText("Metformin").performClick()
            waitForText(compose, "Medication details")
            // The detail shows the 8:00 reminder in 12-hour form.
            waitForText(compose, "8:00 AM")
            compose.onNodeWithText("Every day").assertExists()
        }
    }

    @Test fun editsAMedicationFromItsDetail() {
        val owner = onboarded()
        saveMedication(owner, "Metformin", "10 mg", ReminderTime(8, 0))
        onDashboard {
            compose.onNodeWithText("Medications").performClick()
            waitForText(compose, "Metformin")
            compose.onNodeWithText("Metformin").performClick()
            waitForText(compose, "Edit medication")
            compose.onNodeWithText("Edit medication").performClick()
            // The form fills in once the stored medication has loaded.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasSetTextAction() and hasText("Metformin")).fetchSemanticsNodes().isNotEmpty()
            }
            // performTextReplacement clears the field first, so the name becomes exactly Metformin
            // XR.
            compose.onNode(hasSetTextAction() and hasText("Metformin")).performTextReplacement("Metformin XR")
            compose.onNodeWithText("Save changes").performClick()
            waitForText(compose, "Metformin XR")
            waitForText(compose, "Medication details")
        }
        assertEquals(listOf("Metformin XR"), care(owner).medications.map { it.name })
    }

    @Test fun deletesAMedicationWithASnackbar() {
        val owner = onboarded()
        saveMedication(owner, "Metformin", "10 mg", ReminderTime(8, 0))
        onDashboard {
            compose.onNodeWithText("Medications").performClick()
            waitForText(compose, "Metformin")
            compose.onNodeWithText("Metformin").performClick()
            waitForText(compose, "Delete medication")
            compose.onNodeWithText("Delete medication").performClick()
            waitForText(compose, "Delete medication?")
            // Both the detail's button and the dialog's confirm button read Delete medication.
            // Requiring a sibling with the exact title Delete medication? picks the confirm
            // button, because hasText matches whole text by default.
            compose.onNode(hasText("Delete medication") and hasAnySibling(hasText("Delete medication?"))).performClick()
            waitForText(compose, "Medication deleted")
            waitForText(compose, "No medications found")
        }
        val left = care(owner)
        assertTrue(left.medications.isEmpty())
        // Occurrences in other states may remain; only PENDING doses must be gone.
        assertTrue(left.occurrences.none { it.lifecycleState == "PENDING" })
    }
}
