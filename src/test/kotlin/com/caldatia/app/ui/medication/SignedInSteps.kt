package com.caldatia.app.ui.medication

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.repository.MedicationDashboardSnapshot
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.ProfileDraft
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the main-screen tests: a user past onboarding, saved medications, the pickers. */
internal object SignedInSteps {
    val app: NisaMedApplication get() = ApplicationProvider.getApplicationContext()

    /** Signs a new user in past onboarding, with the primary subject selected; returns the user id. */
    fun onboarded(): String = runBlocking {
        app.authRepository.createEmailAccount("ana-${UUID.randomUUID()}@example.com", "secret123")
        app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
        app.profileRepository.acknowledgeNotifications()
        app.profileRepository.completeOnboarding()
        val owner = (app.authRepository.session.first() as AppSession.SignedIn).account.userId
        app.medicationRepository.ensurePrimarySubject(owner, "Ana")
        owner
    }

    /** A daily medication at [time], saved as the add screen saves it; returns its id. */
    fun saveMedication(owner: String, name: String, dosage: String, time: ReminderTime): String = runBlocking {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val now = System.currentTimeMillis()
        val draft = AddMedicationDrafts.addTime(AddMedicationDrafts.initial(today), time).copy(name = name, dosage = dosage)
        val id = UUID.randomUUID().toString()
        val plan = AddMedicationDrafts.toPlan(
            draft, owner, now, zone, id, listOf(UUID.randomUUID().toString()), today,
            app.medicationRepository.selectedSubject(owner)!!.id,
        )
        app.medicationRepository.saveNewMedication(plan, now, draft)
        id
    }

    fun care(owner: String): MedicationDashboardSnapshot = runBlocking { app.medicationRepository.observeCare(owner).first() }

    fun signOut() = runBlocking { app.authRepository.signOut() }

    /** Answers the time picker that the screen opened. */
    fun pickTime(compose: ComposeTestRule, hour: Int, minute: Int) = compose.runOnIdle {
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the date picker that the screen opened. */
    fun pickDate(compose: ComposeTestRule, date: LocalDate) = compose.runOnIdle {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
