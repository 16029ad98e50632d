/*
 * Exercises the reminder pipeline of the real application under Robolectric. Tests seed
 * medications, schedules and occurrences straight into the Room DAOs and arm them through
 * app.reminderScheduler. They then fire alarms, send notification actions or broadcast system
 * intents through the shadow AlarmManager and NotificationManager. Receivers and repositories
 * finish on other threads, so each test polls with await, which idles the main looper between
 * checks, until the expected alarm, notification or database row shows up. Alarms are tied to a
 * dose by receiver class and occurrence extra, and notifications by their tag.
 */
package com.caldatia.app.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.medication.AddMedicationDrafts
import com.caldatia.app.domain.medication.MedicationSaveArming
import com.caldatia.app.domain.medication.ReminderTime
import com.caldatia.app.domain.reminder.ReminderSoundHandoff
import com.caldatia.app.domain.reminder.VoiceReminderCopy
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.caldatia.app.AppTestRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech

/** Each reminder job through the real application: alarms, receivers, notifications and speech. */
@RunWith(AppTestRunner::class)
@Suppress("DEPRECATION") // ScheduledAlarm.operation has no getter
class ReminderJobsTest {
    private val app: NisaMedApplication = ApplicationProvider.getApplicationContext()
    /**
     * Shadows of the application's own system services, read after each step to see which alarms
     * are armed and which notifications are active.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))

    // The session DataStore lives as long as the process, so every test has its own owner.
    private val owner = UUID.randomUUID().toString()
    /**
     * One timestamp per test instance. Doses are placed relative to it, and seeded medication rows
     * use it for both of their time fields.
     */
    private val now = System.currentTimeMillis()

    // Start-up has finished its reconcile (no owner, or the owner an earlier test stored) before a
    // test seeds anything.
    @Before fun started() = await { BootTrace.read(app).let { "Disarmed" in it || "Restore schedules" in it } }

    /**
     * Polls for up to ten seconds of wall time and idles the main looper each round, so that work
     * posted to it, such as receiver results and flow collectors, can run. When time runs out,
     * check throws IllegalStateException.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A daily 08:00 medication of [owner] with one open dose at [at]. */
    private fun dose(at: Long): DoseOccurrenceEntity = runBlocking {
        val id = UUID.randomUUID().toString()
        // The medication row comes first, then a schedule that points to it, then an occurrence
        // that points to both. All three share one random id under different prefixes, so separate
        // calls never collide.
        app.database.medicationDao().upsert(MedicationEntity("m$id", owner, "Aspirin", "100 mg", null, true, now, now))
        app.database.reminderDao().upsertSchedule(ScheduleEntity("s$id", "m$id", 8, 0, 127, "UTC", true))
        // Seeded as PENDING. The tests later read the same field for TAKEN, SNOOZED, SKIPPED or
        // UNACKNOWLEDGED.
        DoseOccurrenceEntity("o$id", "s$id", "m$id", owner, at, "UTC", lifecycleState = "PENDING")
            .also { app.database.reminderDao().insertOccurrence(it) }
    }

    private fun occurrence(id: String) = runBlocking { app.database.reminderDao().getOccurrence(id)!! }
    private fun events(id: String) = runBlocking { app.database.reminderDao().observeEvents(id).first().map { it.eventType } }
    /**
     * Finds the notification by its tag matching the occurrence id. null means it was never shown
     * or has been removed.
     */
    private fun posted(id: String): Notification? = shade.activeNotifications.firstOrNull { it.tag == id }?.notification

    /**
     * Returns every alarm whose PendingIntent targets receiver and names this occurrence. Callers
     * use single(), so a duplicate arm fails just as a missing one does.
     */
    private fun armed(receiver: Class<*>, id: String) = alarms.scheduledAlarms.filter {
        val intent = shadowOf(it.operation).savedIntent
        intent.component?.className == receiver.name && intent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID) == id
    }

    /** The fire alarm armed for a later dose of the same schedule. */
    private fun nextArmed(dose: DoseOccurrenceEntity) = alarms.scheduledAlarms.any {
        // An alarm counts only if it names a different occurrence, that occurrence exists with the
        // same scheduleId, and the alarm targets ReminderAlarmReceiver. The next dose's expiry
        // alarm therefore does not count.
        val id = shadowOf(it.operation).savedIntent.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID)
        id != dose.id && runBlocking { app.database.reminderDao().getOccurrence(id!!) }?.scheduleId == dose.scheduleId &&
            shadowOf(it.operation).savedIntent.component?.className == ReminderAlarmReceiver::class.java.name
    }

    @Test fun savedMedicationArmsItsNextDoseAndExpiryEvenWithoutExactAlarms() = runBlocking {
        // Exact alarms are allowed first, so the saved dose can be checked for an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val repository = app.medicationRepository
        repository.ensurePrimarySubject(owner, "Ana")
        val today = LocalDate.now()
        val draft = AddMedicationDrafts.addTime(AddMedicationDrafts.initial(today), ReminderTime(8, 0)).copy(name = "Aspirin")
        val plan = AddMedicationDrafts.toPlan(
            draft, owner, now, ZoneId.systemDefault(), UUID.randomUUID().toString(), listOf(UUID.randomUUID().toString()),
            today, repository.selectedSubject(owner)!!.id,
        )
        // As AddMedicationViewModel.save arms what the repository stored.
        val armedDoses = MedicationSaveArming.soonestPerSchedule(repository.saveNewMedication(plan, now, draft))
        armedDoses.forEach(app.reminderScheduler::schedule)

        val next = armedDoses.single()
        val fire = armed(ReminderAlarmReceiver::class.java, next.id).single()
        assertEquals(next.scheduledAtEpochMillis to ShadowAlarmManager.WINDOW_EXACT, fire.triggerAtMs to fire.windowLengthMs)
        // The fire intent's data ends in the trigger time. For example, a dose at 1700000000000 ms
        // gives that same number as the URI's last path segment.
        assertEquals(next.scheduledAtEpochMillis.toString(), shadowOf(fire.operation).savedIntent.data!!.lastPathSegment)
        // The expiry alarm sits exactly one day, 86,400,000 ms, after the dose time.
        assertEquals(next.scheduledAtEpochMillis + 86_400_000L, armed(ReminderExpiryReceiver::class.java, next.id).single().triggerAtMs)

        // A denied exact-alarm grant still arms the dose, inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Placed an hour ahead so its fire time is still in the future when it is armed.
        val late = dose(now + 3_600_000L)
        app.reminderScheduler.schedule(late)
        // Only the window is checked, and any length other than the exact one passes.
        assertTrue(armed(ReminderAlarmReceiver::class.java, late.id).single().windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
    }

    @Test fun firedAlarmPostsThePrivateReminderWithItsThreeActionsAndArmsTheNextDose() {
        val dose = dose(now + 3_600_000L)
        app.reminderScheduler.schedule(dose)
        // Firing delivers the intent to ReminderAlarmReceiver. The receiver must both post this
        // dose's notification and arm a later dose of the same schedule, so await waits for both.
        alarms.fireAlarm(armed(ReminderAlarmReceiver::class.java, dose.id).single())
        await { posted(dose.id) != null && nextArmed(dose) }

        val notification = posted(dose.id)!!
        // The action titles are compared as a list, so their order counts as well as their text.
        assertEquals(listOf("Taken", "Snooze 10 min", "Skip"), notification.actions.map { it.title.toString() })
        assertEquals(VoiceReminderCopy.ORIGINAL_CHANNEL_ID, notification.channelId)
        assertEquals(ReminderNotificationPresentation.TITLE, notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun takenSnoozeAndSkipEachRecordTheirResultAndReArm() {
        for (label in listOf("Taken", "Snooze 10 min", "Skip")) {
            // Each label gets its own dose a minute in the past, so the three rounds never share
            // an occurrence, its alarms or its notification.
            val dose = dose(now - 60_000L)
            val medication = runBlocking { app.database.medicationDao().getById(dose.medicationId)!! }
            // Shown directly instead of through an alarm, so that each action's PendingIntent can
            // be sent as a tap would send it.
            ReminderNotifications.show(app, dose, medication, false)
            posted(dose.id)!!.actions.single { it.title == label }.actionIntent.send()
            // Each response ends with its re-arm, so that is what is awaited.
            if (label == "Snooze 10 min") {
                await {
                    val until = occurrence(dose.id).snoozedUntilEpochMillis
                    // Snooze must store snoozedUntilEpochMillis and also leave exactly one fire
                    // alarm for this dose at that same instant.
                    until != null && armed(ReminderAlarmReceiver::class.java, dose.id).singleOrNull()?.triggerAtMs == until
                }
                assertEquals("SNOOZED" to 1, occurrence(dose.id).let { it.lifecycleState to it.snoozeCount })
            } else {
                val result = if (label == "Taken") "TAKEN" else "SKIPPED"
                await { nextArmed(dose) }
                // Taken and Skip each leave a state and a single event with the same name. For
                // example, Skip gives SKIPPED and [SKIPPED].
                assertEquals(result to listOf(result), occurrence(dose.id).lifecycleState to events(dose.id))
            }
            // After any of the three responses, the notification is gone from the shade.
            assertNull(posted(dose.id))
        }
    }

    @Test fun expiryClosesAnUnansweredDoseAsMissed() {
        // Twenty-five hours ago puts the fire time in the past. The test delivers the expiry alarm
        // by hand, so the outcome does not depend on the clock reaching it.
        val dose = dose(now - 25 * 3_600_000L)
        app.reminderScheduler.schedule(dose)
        // A trigger already past arms only the expiry.
        assertTrue(armed(ReminderAlarmReceiver::class.java, dose.id).isEmpty())
        alarms.fireAlarm(armed(ReminderExpiryReceiver::class.java, dose.id).single())
        // A missed dose is recorded as UNACKNOWLEDGED, both as its only event and as its state.
        await { events(dose.id) == listOf("UNACKNOWLEDGED") }
        assertEquals("UNACKNOWLEDGED", occurrence(dose.id).lifecycleState)
    }

    @Test fun bootAndTimeChangeRestoreTheActiveOwnersAlarms() {
        val dose = dose(now + 3_600_000L)
        // The restore is expected to re-arm this owner's dose, so the owner becomes the active
        // reminder user first.
        runBlocking { app.sessionStore.setActiveReminderUserId(owner) }
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED)) {
            // Cancelling before each broadcast means any alarm found afterwards came from that
            // broadcast's restore, for boot and time change in turn.
            app.reminderScheduler.cancel(dose)
            app.sendBroadcast(Intent(action))
            await { armed(ReminderAlarmReceiver::class.java, dose.id).isNotEmpty() }
        }
    }

    @Test fun voiceSpeaksOnlyWhenTurnedOnForTheActiveOwner() {
        // The shadow engine needs US English marked available before speech can start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        runBlocking { app.sessionStore.setActiveReminderUserId(owner) }
        for (voiceOn in listOf(false, true)) {
            // The first round runs with voice off and the second with voice on, each with a fresh
            // dose.
            runBlocking { app.sessionStore.setVoiceReminderEnabled(owner, voiceOn) }
            val dose = dose(now + 3_600_000L)
            app.reminderScheduler.schedule(dose)
            alarms.fireAlarm(armed(ReminderAlarmReceiver::class.java, dose.id).single())
            await { posted(dose.id) != null }
            // nextStartedService also consumes the recorded start, so the voice-on round sees only
            // its own.
            val speech = shadowOf(app).nextStartedService
            if (!voiceOn) {
                assertNull(speech)
                assertEquals(VoiceReminderCopy.ORIGINAL_CHANNEL_ID, posted(dose.id)!!.channelId)
                continue
            }
            // Spoken, so the reminder itself posts on the silent channel, and that post has one owner.
            assertEquals(VoiceReminderCopy.SILENT_CHANNEL_ID, posted(dose.id)!!.channelId)
            // false means this caller does not get the post's sound claim for the dose, because it
            // is already taken.
            assertFalse(ReminderSoundHandoff.claimForPost(dose.id, true))
            // The service is built from the captured start intent and then created and started, as
            // the system would start it.
            Robolectric.buildService(VoiceReminderService::class.java, speech).create().startCommand(0, 1)
            // The shadow engine reports ready only when told to.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            await {
                ShadowTextToSpeech.getLastTextToSpeechInstance()
                    ?.let { shadowOf(it).lastSpokenText } == VoiceReminderCopy.SENTENCE
            }
        }
    }
}
