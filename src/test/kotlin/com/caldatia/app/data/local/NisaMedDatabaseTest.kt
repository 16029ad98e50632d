/*
 * Opens the app's Room database under a fixed file name with the four migrations that lead to
 * version 5, and checks it both fresh and upgraded. The fresh-schema test writes through each DAO
 * and reads back, including what the unique occurrence index and a repeated close do. For each
 * version from 1 to 4, the upgrade test deletes the file, writes that version's tables and rows
 * with plain SQLite and stamps its version, then opens it through Room so the migrations run, and
 * checks that the rows survived and that new writes work. The db field holds whatever open
 * returned last, so @After can close it.
 */
package com.caldatia.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The database as the application builds it: schema 5 fresh, and every upgrade path through the migrations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until NisaMedApplication compiles
class NisaMedDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var db: NisaMedDatabase? = null

    @After fun close() {
        db?.close()
    }

    /**
     * Room runs the migrations from the file's stored version up to 5 in order; a file at a
     * version with no path through these four fails to open.
     */
    private fun open(): NisaMedDatabase = Room.databaseBuilder(context, NisaMedDatabase::class.java, NAME)
        .addMigrations(
            NisaMedDatabase.MIGRATION_1_2,
            NisaMedDatabase.MIGRATION_2_3,
            NisaMedDatabase.MIGRATION_3_4,
            NisaMedDatabase.MIGRATION_4_5,
        )
        .build()
        .also { db = it }

    /**
     * Created and updated at CREATED_AT, the same instant the old-version files use.
     */
    private val medication = MedicationEntity("med-1", "owner", "Aspirin", "100 mg", null, true, CREATED_AT, CREATED_AT, null)
    /**
     * 08:00 in Tokyo, with all seven low bits of the days-of-week mask set (127).
     */
    private val schedule = ScheduleEntity("sch-1", "med-1", 8, 0, 127, "Asia/Tokyo", true)

    @Test fun freshSchemaStoresAndReadsThroughEveryDao() = runBlocking {
        val database = open()
        val subject = MedicationSubjectEntity("subj-1", "owner", "Me", "Me", true, true, CREATED_AT, null)
        // The subject goes in before the medication that refers to it.
        database.medicationSubjectDao().insert(subject)
        database.medicationDao().upsert(medication.copy(subjectId = "subj-1"))
        // A second medication with no subject, which assignMissingSubject picks up later.
        database.medicationDao().upsert(MedicationEntity("med-2", "owner", "zinc", null, "with food", true, 1, 1, null))
        val reminders = database.reminderDao()
        reminders.upsertSchedule(schedule.copy(recurrenceType = "SELECTED_DATES"))
        // The dates go in out of order; the read-back below expects them sorted.
        reminders.insertScheduleDates(listOf(ScheduleDateEntity("sch-1", "2030-01-02"), ScheduleDateEntity("sch-1", "2030-01-01")))
        val occurrence = DoseOccurrenceEntity("occ-1", "sch-1", "med-1", "owner", 5_000L, "Asia/Tokyo", lifecycleState = "PENDING")
        // A successful insert returns a positive row id.
        assertTrue(reminders.insertOccurrence(occurrence) > 0)
        // Same (scheduleId, scheduledAt) is ignored by the unique index.
        assertEquals(-1L, reminders.insertOccurrence(occurrence.copy(id = "occ-dup")))
        reminders.appendEvent(DoseEventEntity("ev-1", "occ-1", "TAKEN", "owner", "PATIENT", 6_000L, syncState = "PENDING_SYNC"))
        // Closing returns the number of rows changed: the first close moves PENDING to TAKEN, and
        // a second close with another state changes nothing, so TAKEN stays.
        assertEquals(1, reminders.closeOccurrence("occ-1", "TAKEN", 6_000L))
        assertEquals(0, reminders.closeOccurrence("occ-1", "SKIPPED", 7_000L))
        val supply = database.supplyDao()
        supply.upsertSupply(MedicationSupplyEntity("med-1", "owner", true, "TABLET", 1_000_000L, 5_000_000L, 1L))
        supply.insertLedger(SupplyLedgerEntryEntity("led-1", "owner", "med-1", null, "BASELINE", 30_000_000L, 1L, null))

        // An edit of the medication is an update in place: its schedules, dates, supply and ledger stay.
        database.medicationDao().upsert(medication.copy(name = "Aspirin Plus", subjectId = "subj-1", updatedAtEpochMillis = 9L))
        assertEquals("Aspirin Plus", database.medicationDao().getById("med-1")?.name)
        assertEquals(listOf("sch-1"), reminders.schedulesForMedication("med-1").map { it.id })
        assertEquals(listOf("2030-01-01", "2030-01-02"), reminders.selectedLocalDates("sch-1"))
        assertEquals("TABLET", supply.getSupply("med-1")?.unit)
        assertEquals(1, supply.ledgerForMedication("med-1").size)

        val dao = database.medicationDao()
        // Both of the owner's medications, in the order the DAO returns them: the edited name
        // first, then zinc.
        assertEquals(listOf("Aspirin Plus", "zinc"), dao.observeForProfile("owner").first().map { it.name })
        assertEquals(listOf("med-1"), dao.activeForSubject("owner", "subj-1").map { it.id })
        // Only med-2 had no subject, so exactly one row is assigned.
        assertEquals(1, dao.assignMissingSubject("owner", "subj-1"))
        // Made inactive through upsert, so the count and the active list below see med-1 alone.
        dao.upsert(dao.getById("med-2")!!.copy(isActive = false))
        assertEquals(1, dao.countActive("owner"))
        assertEquals(listOf("med-1"), dao.observeActive("owner").first().map { it.id })
        // Both medications move to another profile; the occurrence and event reads after it go by
        // id and still find their rows.
        assertEquals(2, dao.reassignProfile("owner", "other"))
        assertEquals("TAKEN", reminders.getOccurrence("occ-1")?.lifecycleState)
        assertEquals(listOf("ev-1"), reminders.observeEvents("occ-1").first().map { it.id })
    }

    @Test fun upgradesFromEveryOldVersionKeepTheirRows() {
        // Each version starts from a deleted file, so nothing carries over from the previous pass.
        for (version in 1..4) {
            context.deleteDatabase(NAME)
            writeOldDatabase(version)
            runBlocking {
                val database = open()
                val reminders = database.reminderDao()
                // The message names the version, so a failure shows which upgrade path broke.
                assertEquals("v$version", "Aspirin", database.medicationDao().getById("med-1")?.name)
                // No old version had a subject column, so every migrated medication starts without
                // one.
                assertNull("v$version", database.medicationDao().getById("med-1")?.subjectId)
                val kept = reminders.schedulesForMedication("med-1").single()
                // Version 1 has no start date column, so the expected value is CREATED_AT's date
                // in Tokyo; later versions keep the 2024-01-01 written into the file.
                assertEquals("v$version", if (version == 1) "2024-03-11" else "2024-01-01", kept.startLocalDate)
                // Version 1 gets this value from the migration; later versions get it from the
                // column default in the file.
                assertEquals("v$version", "WEEKLY_MASK", kept.recurrenceType)
                // Duplicates written before the unique index collapse onto the resolved row, with its events.
                val occurrences = reminders.occurrencesForSchedule("sch-1")
                // Only the v1 and v2 files hold occ-dup next to occ-taken at 5000; the v3 and v4
                // files never had the duplicate, and all four must end with occ-taken alone.
                assertEquals("v$version", listOf("occ-taken"), occurrences.map { it.id })
                // In v1 the display name column does not exist, so the migration has to fill it
                // from the medication name.
                assertEquals("v$version", "Aspirin", occurrences.single().medicationDisplayName)
                assertEquals("v$version", listOf("ev-1"), reminders.observeEvents("occ-taken").first().map { it.id })
                if (version == 4) {
                    // The rebuild of medications must not cascade into supply or ledger rows.
                    assertEquals("v4", "TABLET", database.supplyDao().getSupply("med-1")?.unit)
                    assertEquals("v4", 1, database.supplyDao().ledgerForMedication("med-1").size)
                }
                // The upgraded file takes the v5 writes.
                database.medicationSubjectDao().insert(MedicationSubjectEntity("subj-1", "owner", "Me", "Me", true, true, 1L, null))
                assertEquals("v$version", 1, database.medicationDao().assignMissingSubject("owner", "subj-1"))
                // Below v4 this creates the first supply row; in v4 it replaces the migrated
                // TABLET row with ML.
                database.supplyDao().upsertSupply(MedicationSupplyEntity("med-1", "owner", true, "ML", 1L, 1L, 2L))
                assertEquals("v$version", "ML", database.supplyDao().getSupply("med-1")?.unit)
            }
            // Closed and cleared before the next pass deletes the file, so @After does not close
            // it again.
            db?.close()
            db = null
        }
    }

    /** The schema each old version had, as the migrations read it: v5 minus what each later step adds. */
    private fun writeOldDatabase(version: Int) {
        // getDatabasePath points where Room looks for NAME; its directory may not exist yet in a
        // new test environment.
        val file = context.getDatabasePath(NAME).also { it.parentFile?.mkdirs() }
        // Plain platform SQLite, so the file holds only what the statements below create and none
        // of Room's own tables.
        val sql = SQLiteDatabase.openOrCreateDatabase(file, null)
        // From v2 the schedule table carries the recurrence and end columns, with defaults for
        // rows that leave them out.
        val scheduleExtra = if (version >= 2) {
            ", `recurrenceType` TEXT NOT NULL DEFAULT 'WEEKLY_MASK', `intervalDays` INTEGER, `startLocalDate` TEXT, " +
                "`endMode` TEXT NOT NULL DEFAULT 'NONE', `endAfterDays` INTEGER, `endLocalDate` TEXT"
        } else ""
        // From v2 occurrences carry the medication's display name and dosage.
        val occurrenceExtra = if (version >= 2) ", `medicationDisplayName` TEXT NOT NULL DEFAULT '', `medicationDosageText` TEXT" else ""
        // Tables and indexes that every version has, with the v2 columns spliced in when present.
        listOf(
            "CREATE TABLE `medications` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT, `instructions` TEXT, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `schedules` (`id` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `localHour` INTEGER NOT NULL, `localMinute` INTEGER NOT NULL, `daysOfWeekMask` INTEGER NOT NULL, `timezoneId` TEXT NOT NULL, `isActive` INTEGER NOT NULL$scheduleExtra, PRIMARY KEY(`id`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_schedules_medicationId` ON `schedules` (`medicationId`)",
            "CREATE TABLE `dose_occurrences` (`id` TEXT NOT NULL, `scheduleId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `scheduledAtEpochMillis` INTEGER NOT NULL, `originalTimezoneId` TEXT NOT NULL, `snoozeCount` INTEGER NOT NULL, `snoozedUntilEpochMillis` INTEGER, `lifecycleState` TEXT NOT NULL, `closedAtEpochMillis` INTEGER$occurrenceExtra, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_dose_occurrences_scheduleId` ON `dose_occurrences` (`scheduleId`)",
            "CREATE INDEX `index_dose_occurrences_scheduledAtEpochMillis` ON `dose_occurrences` (`scheduledAtEpochMillis`)",
            "CREATE TABLE `dose_events` (`id` TEXT NOT NULL, `occurrenceId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `actorId` TEXT NOT NULL, `actorType` TEXT NOT NULL, `deviceActionAtEpochMillis` INTEGER NOT NULL, `serverReceivedAtEpochMillis` INTEGER, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_dose_events_occurrenceId` ON `dose_events` (`occurrenceId`)",
            "CREATE INDEX `index_dose_events_deviceActionAtEpochMillis` ON `dose_events` (`deviceActionAtEpochMillis`)",
        ).forEach(sql::execSQL)
        if (version >= 2) {
            sql.execSQL("CREATE TABLE `schedule_dates` (`scheduleId` TEXT NOT NULL, `localDate` TEXT NOT NULL, PRIMARY KEY(`scheduleId`, `localDate`), FOREIGN KEY(`scheduleId`) REFERENCES `schedules`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            sql.execSQL("CREATE INDEX `index_schedule_dates_scheduleId` ON `schedule_dates` (`scheduleId`)")
        }
        if (version >= 3) {
            sql.execSQL("CREATE UNIQUE INDEX `index_dose_occurrences_scheduleId_scheduledAtEpochMillis` ON `dose_occurrences` (`scheduleId`, `scheduledAtEpochMillis`)")
        }
        // v4 adds supply and ledger, each with one row for med-1 and a foreign key that cascades
        // on delete; these are the rows the v4 check must still find.
        if (version >= 4) {
            sql.execSQL("CREATE TABLE `medication_supply` (`medicationId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `trackingEnabled` INTEGER NOT NULL, `unit` TEXT NOT NULL, `amountPerDoseScaled` INTEGER NOT NULL, `lowSupplyThresholdScaled` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`medicationId`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            sql.execSQL("CREATE INDEX `index_medication_supply_profileId` ON `medication_supply` (`profileId`)")
            sql.execSQL("CREATE TABLE `supply_ledger_entries` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `occurrenceId` TEXT, `transactionType` TEXT NOT NULL, `quantityDeltaScaled` INTEGER NOT NULL, `recordedAtEpochMillis` INTEGER NOT NULL, `doseConsumptionKey` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            sql.execSQL("CREATE INDEX `index_supply_ledger_entries_profileId` ON `supply_ledger_entries` (`profileId`)")
            sql.execSQL("CREATE INDEX `index_supply_ledger_entries_medicationId` ON `supply_ledger_entries` (`medicationId`)")
            sql.execSQL("CREATE UNIQUE INDEX `index_supply_ledger_entries_doseConsumptionKey` ON `supply_ledger_entries` (`doseConsumptionKey`)")
            sql.execSQL("INSERT INTO medication_supply VALUES ('med-1', 'owner', 1, 'TABLET', 1000000, 5000000, 1)")
            sql.execSQL("INSERT INTO supply_ledger_entries VALUES ('led-1', 'owner', 'med-1', NULL, 'BASELINE', 30000000, 1, NULL)")
        }
        // Eight positional values match the medication table that all old versions share.
        sql.execSQL("INSERT INTO medications VALUES ('med-1', 'owner', 'Aspirin', '100 mg', NULL, 1, $CREATED_AT, $CREATED_AT)")
        if (version >= 2) {
            // Named columns, so the other v2 recurrence and end columns take their defaults; only
            // the start date is given.
            sql.execSQL("INSERT INTO schedules (id, medicationId, localHour, localMinute, daysOfWeekMask, timezoneId, isActive, startLocalDate) VALUES ('sch-1', 'med-1', 8, 0, 127, 'Asia/Tokyo', 1, '2024-01-01')")
            sql.execSQL("INSERT INTO dose_occurrences (id, scheduleId, medicationId, profileId, scheduledAtEpochMillis, originalTimezoneId, snoozeCount, lifecycleState, medicationDisplayName) VALUES ('occ-taken', 'sch-1', 'med-1', 'owner', 5000, 'Asia/Tokyo', 0, 'TAKEN', 'Aspirin')")
        } else {
            // In v1 the schedule table has exactly seven columns and the occurrence table ten, so
            // positional values fit; the occurrence is TAKEN and closed at 6000.
            sql.execSQL("INSERT INTO schedules VALUES ('sch-1', 'med-1', 8, 0, 127, 'Asia/Tokyo', 1)")
            sql.execSQL("INSERT INTO dose_occurrences VALUES ('occ-taken', 'sch-1', 'med-1', 'owner', 5000, 'Asia/Tokyo', 0, NULL, 'TAKEN', 6000)")
        }
        // Only v1 and v2, since from v3 the unique index would reject a second row at the same
        // (scheduleId, scheduledAt).
        if (version <= 2) {
            // A duplicate of the same dose, snoozed more often but unresolved, holding the dose's event.
            sql.execSQL("INSERT INTO dose_occurrences (id, scheduleId, medicationId, profileId, scheduledAtEpochMillis, originalTimezoneId, snoozeCount, lifecycleState) VALUES ('occ-dup', 'sch-1', 'med-1', 'owner', 5000, 'Asia/Tokyo', 5, 'PENDING')")
            // The event sits on the duplicate, so the upgrade must move it to occ-taken for the
            // check to find it.
            sql.execSQL("INSERT INTO dose_events VALUES ('ev-1', 'occ-dup', 'SNOOZED', 'owner', 'PATIENT', 5500, NULL, 'PENDING_SYNC')")
        } else {
            // With no duplicate, the event already belongs to occ-taken.
            sql.execSQL("INSERT INTO dose_events VALUES ('ev-1', 'occ-taken', 'TAKEN', 'owner', 'PATIENT', 5500, NULL, 'PENDING_SYNC')")
        }
        // Sets SQLite's user_version, which Room reads as the version to migrate from.
        sql.version = version
        sql.close()
    }

    private companion object {
        /**
         * open and writeOldDatabase share this name, so Room opens the file the helper wrote.
         */
        const val NAME = "nisa-med.db"
        // 2024-03-10T23:30Z: already 2024-03-11 in Tokyo.
        const val CREATED_AT = 1_710_113_400_000L
    }
}
