package com.caldatia.app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.MainActivity
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.ProfileDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import com.caldatia.app.AppTestRunner
import org.junit.runner.RunWith
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/** A user who finished onboarding in an earlier run starts MainActivity again. */
@RunWith(AppTestRunner::class)
class ReturningUserTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<NisaMedApplication>()

    @After fun signOut() = runBlocking { app.authRepository.signOut() }

    private fun onboarded(): String = runBlocking {
        app.authRepository.createEmailAccount("ana-${UUID.randomUUID()}@example.com", "secret123")
        app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
        app.profileRepository.acknowledgeNotifications()
        app.profileRepository.completeOnboarding()
        (app.authRepository.session.first() as AppSession.SignedIn).account.userId
    }

    @Test fun relaunchWhenSignedInGoesPastOnboarding() {
        onboarded()
        ActivityScenario.launch(MainActivity::class.java).use {
            passSplash(compose)
            waitForText(compose, "Next dose")
        }
    }

    @Test fun reminderOpenIntentReachesTheDoseDetail() {
        val owner = onboarded()
        val occurrenceId = runBlocking {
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
        ActivityScenario.launch<MainActivity>(open).use {
            passSplash(compose)
            waitForText(compose, "Reminder")
            waitForText(compose, "Metformin")
        }
    }
}
