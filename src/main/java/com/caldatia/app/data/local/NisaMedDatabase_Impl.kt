/*
 * Defines the concrete Room database: it creates, drops, opens and checks eight SQLite tables, and
 * hands out the four DAOs. Room calls the open delegate from createOpenDelegate on each open. On a
 * new file it runs createAllTables. On an existing file it compares the stored identity hash, runs
 * migrations between onPreMigrate and onPostMigrate if needed, and checks the result with
 * onValidateSchema. Each DAO is built lazily around this database instance and reused after that.
 * The same eight table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means editing all
 * five places to match.
 */
package com.caldatia.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.caldatia.app.data.local.dao.MedicationDao
import com.caldatia.app.data.local.dao.MedicationDao_Impl
import com.caldatia.app.data.local.dao.MedicationSubjectDao
import com.caldatia.app.data.local.dao.MedicationSubjectDao_Impl
import com.caldatia.app.data.local.dao.ReminderDao
import com.caldatia.app.data.local.dao.ReminderDao_Impl
import com.caldatia.app.data.local.dao.SupplyDao
import com.caldatia.app.data.local.dao.SupplyDao_Impl
import kotlin.reflect.KClass

@Suppress("ClassName", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class NisaMedDatabase_Impl : NisaMedDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls to
   * medicationDao() still share one MedicationDao_Impl, and it is built only when first asked for.
   * Each DAO receives this database, so it must not be reached before Room has finished setting up
   * the instance.
   */
  private val _medicationDao: Lazy<MedicationDao> = lazy {
    MedicationDao_Impl(this)
  }

  private val _medicationSubjectDao: Lazy<MedicationSubjectDao> = lazy {
    MedicationSubjectDao_Impl(this)
  }

  private val _reminderDao: Lazy<ReminderDao> = lazy {
    ReminderDao_Impl(this)
  }

  /**
   * The four DAO holders are independent, so touching one never builds the others.
   */
  private val _supplyDao: Lazy<SupplyDao> = lazy {
    SupplyDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the database file. The anonymous object holds every
   * schema-level step: table creation, dropping, the per-connection setup in onOpen, and the
   * schema check.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, and the two strings are identity hashes that Room
    // compares with what the file stores. The first string must stay identical to the value
    // written into room_master_table in createAllTables, or Room treats the file as a different
    // schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "6bf240a581d88d10d793db60160c8f24", "d1df6b86d66d0f5774d1f591efb1d64d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The subjectId column is nullable. SQLite skips the foreign-key check for a null value,
        // so a medication need not have a subject. ON DELETE RESTRICT means deleting a
        // medication_subjects row fails while any medication still points to it. This holds only
        // once onOpen has turned foreign keys on for the connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT, `instructions` TEXT, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `subjectId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`subjectId`) REFERENCES `medication_subjects`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // The index on the referencing column lets SQLite look up the child medications when a
        // subject is deleted or updated, instead of scanning the whole medications table for each
        // check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_medications_subjectId` ON `medications` (`subjectId`)")
        // This table has no foreign keys, so subjects can be created before any medication exists.
        // Rows are looked up by ownerUid through the index created next.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medication_subjects` (`id` TEXT NOT NULL, `ownerUid` TEXT NOT NULL, `displayName` TEXT NOT NULL, `relationship` TEXT NOT NULL, `isPrimary` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `archivedAtEpochMillis` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_medication_subjects_ownerUid` ON `medication_subjects` (`ownerUid`)")
        // The DEFAULT clauses for recurrenceType and endMode fill those columns when an insert
        // leaves them out. The FOREIGN KEY uses ON DELETE CASCADE, so deleting medication M
        // removes every schedule whose medicationId is M. Through the schedule_dates cascade
        // below, it also removes every date row of those schedules.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedules` (`id` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `localHour` INTEGER NOT NULL, `localMinute` INTEGER NOT NULL, `daysOfWeekMask` INTEGER NOT NULL, `timezoneId` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `recurrenceType` TEXT NOT NULL DEFAULT 'WEEKLY_MASK', `intervalDays` INTEGER, `startLocalDate` TEXT, `endMode` TEXT NOT NULL DEFAULT 'NONE', `endAfterDays` INTEGER, `endLocalDate` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_schedules_medicationId` ON `schedules` (`medicationId`)")
        // The composite primary key allows each (scheduleId, localDate) pair once. Inserting the
        // same date twice for one schedule violates the key, so how that is resolved depends on
        // the DAO's insert conflict strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_dates` (`scheduleId` TEXT NOT NULL, `localDate` TEXT NOT NULL, PRIMARY KEY(`scheduleId`, `localDate`), FOREIGN KEY(`scheduleId`) REFERENCES `schedules`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_schedule_dates_scheduleId` ON `schedule_dates` (`scheduleId`)")
        // Unlike schedules, dose_occurrences declares no foreign keys. Its rows stay after their
        // schedule or medication is deleted. The medication name and dosage text are stored on the
        // row itself, so they can still be shown without joining to medications.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_occurrences` (`id` TEXT NOT NULL, `scheduleId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `scheduledAtEpochMillis` INTEGER NOT NULL, `originalTimezoneId` TEXT NOT NULL, `snoozeCount` INTEGER NOT NULL, `snoozedUntilEpochMillis` INTEGER, `lifecycleState` TEXT NOT NULL, `closedAtEpochMillis` INTEGER, `medicationDisplayName` TEXT NOT NULL DEFAULT '', `medicationDosageText` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_occurrences_scheduleId` ON `dose_occurrences` (`scheduleId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_occurrences_scheduledAtEpochMillis` ON `dose_occurrences` (`scheduledAtEpochMillis`)")
        // This unique pair allows at most one occurrence per schedule per instant. For example,
        // two inserts for schedule S at the same scheduledAtEpochMillis conflict, while S at two
        // different instants, or two schedules at the same instant, are both accepted.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_dose_occurrences_scheduleId_scheduledAtEpochMillis` ON `dose_occurrences` (`scheduleId`, `scheduledAtEpochMillis`)")
        // Events refer to occurrences only through an indexed column, with no foreign key.
        // Deleting an occurrence therefore leaves its events in place. serverReceivedAtEpochMillis
        // is the only nullable column here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_events` (`id` TEXT NOT NULL, `occurrenceId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `actorId` TEXT NOT NULL, `actorType` TEXT NOT NULL, `deviceActionAtEpochMillis` INTEGER NOT NULL, `serverReceivedAtEpochMillis` INTEGER, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_events_occurrenceId` ON `dose_events` (`occurrenceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_events_deviceActionAtEpochMillis` ON `dose_events` (`deviceActionAtEpochMillis`)")
        // medicationId is both the primary key and the foreign key, so each medication has at most
        // one supply row, and that row is removed by cascade when the medication is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medication_supply` (`medicationId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `trackingEnabled` INTEGER NOT NULL, `unit` TEXT NOT NULL, `amountPerDoseScaled` INTEGER NOT NULL, `lowSupplyThresholdScaled` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`medicationId`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_medication_supply_profileId` ON `medication_supply` (`profileId`)")
        // Only medicationId is tied to another table. occurrenceId and doseConsumptionKey are free
        // values, so ledger rows remain when the occurrence they mention is removed, but they
        // cascade away with their medication.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `supply_ledger_entries` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `occurrenceId` TEXT, `transactionType` TEXT NOT NULL, `quantityDeltaScaled` INTEGER NOT NULL, `recordedAtEpochMillis` INTEGER NOT NULL, `doseConsumptionKey` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`medicationId`) REFERENCES `medications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_supply_ledger_entries_profileId` ON `supply_ledger_entries` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_supply_ledger_entries_medicationId` ON `supply_ledger_entries` (`medicationId`)")
        // SQLite treats NULLs as distinct in a unique index. Any number of rows may have a null
        // doseConsumptionKey, but a non-null key can appear only once. For example, a second entry
        // with the same non-null key is rejected, while a second entry with a null key is not.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_supply_ledger_entries_doseConsumptionKey` ON `supply_ledger_entries` (`doseConsumptionKey`)")
        // Room keeps the schema identity in this bookkeeping table, and it is created alongside
        // the app tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one row here. On later opens Room
        // compares the stored hash with the one passed to the delegate to decide whether the file
        // matches this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6bf240a581d88d10d793db60160c8f24')")
      }

      // Removes the eight app tables but leaves room_master_table in place. Room calls this when
      // it recreates the schema instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `medications`")
        connection.execSQL("DROP TABLE IF EXISTS `medication_subjects`")
        connection.execSQL("DROP TABLE IF EXISTS `schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_dates`")
        connection.execSQL("DROP TABLE IF EXISTS `dose_occurrences`")
        connection.execSQL("DROP TABLE IF EXISTS `dose_events`")
        connection.execSQL("DROP TABLE IF EXISTS `medication_supply`")
        connection.execSQL("DROP TABLE IF EXISTS `supply_ledger_entries`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Room removes its FTS synchronisation triggers before any migration runs, so a migration is
      // not affected by triggers belonging to the old schema.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work is done after the tables are first created or after migrations finish, so
      // these two hooks are empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, this builds the expected TableInfo from literals, reads the actual
      // layout from the connection with TableInfo.read, and compares the two. It returns at the
      // first mismatch, so a single result reports only one table. The message names the table and
      // its entity class and prints the expected and found layouts.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMedications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TableInfo.Column takes name, type affinity, not-null, primary-key position, default
        // value and origin. A position of 1 marks the first primary-key column, and 0 means the
        // column is not part of the key.
        _columnsMedications.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("dosage", TableInfo.Column("dosage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("instructions", TableInfo.Column("instructions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("subjectId", TableInfo.Column("subjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns. These must agree with the FOREIGN KEY clause
        // in createAllTables, or validation fails even on a freshly created file.
        _foreignKeysMedications.add(TableInfo.ForeignKey("medication_subjects", "RESTRICT", "NO ACTION", listOf("subjectId"), listOf("id")))
        val _indicesMedications: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index takes name, unique flag, columns and per-column sort order. Every index here is
        // ascending and matches one CREATE INDEX statement above.
        _indicesMedications.add(TableInfo.Index("index_medications_subjectId", false, listOf("subjectId"), listOf("ASC")))
        val _infoMedications: TableInfo = TableInfo("medications", _columnsMedications, _foreignKeysMedications, _indicesMedications)
        val _existingMedications: TableInfo = TableInfo.read(connection, "medications")
        // A difference in any column, foreign key or index counts as a mismatch, including a
        // not-null flag or a default value.
        if (!_infoMedications.equals(_existingMedications)) {
          // A false result tells Room the stored schema does not match the entities, and the
          // message gives the expected and found layouts side by side.
          return RoomOpenDelegate.ValidationResult(false, """
              |medications(com.caldatia.app.data.local.entity.MedicationEntity).
              | Expected:
              |""".trimMargin() + _infoMedications + """
              |
              | Found:
              |""".trimMargin() + _existingMedications)
        }
        // medication_subjects is expected to have an empty foreign-key set, matching its CREATE
        // TABLE, which has no FOREIGN KEY clause.
        val _columnsMedicationSubjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedicationSubjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("ownerUid", TableInfo.Column("ownerUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("relationship", TableInfo.Column("relationship", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("isPrimary", TableInfo.Column("isPrimary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSubjects.put("archivedAtEpochMillis", TableInfo.Column("archivedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedicationSubjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedicationSubjects: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMedicationSubjects.add(TableInfo.Index("index_medication_subjects_ownerUid", false, listOf("ownerUid"), listOf("ASC")))
        val _infoMedicationSubjects: TableInfo = TableInfo("medication_subjects", _columnsMedicationSubjects, _foreignKeysMedicationSubjects, _indicesMedicationSubjects)
        val _existingMedicationSubjects: TableInfo = TableInfo.read(connection, "medication_subjects")
        if (!_infoMedicationSubjects.equals(_existingMedicationSubjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |medication_subjects(com.caldatia.app.data.local.entity.MedicationSubjectEntity).
              | Expected:
              |""".trimMargin() + _infoMedicationSubjects + """
              |
              | Found:
              |""".trimMargin() + _existingMedicationSubjects)
        }
        val _columnsSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSchedules.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("localHour", TableInfo.Column("localHour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("localMinute", TableInfo.Column("localMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("daysOfWeekMask", TableInfo.Column("daysOfWeekMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("timezoneId", TableInfo.Column("timezoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default values are compared as SQL text, so the quotes are part of the string. A plain
        // WEEKLY_MASK without quotes would not match the DEFAULT 'WEEKLY_MASK' that was actually
        // created.
        _columnsSchedules.put("recurrenceType", TableInfo.Column("recurrenceType", "TEXT", true, 0, "'WEEKLY_MASK'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("startLocalDate", TableInfo.Column("startLocalDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("endMode", TableInfo.Column("endMode", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("endAfterDays", TableInfo.Column("endAfterDays", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("endLocalDate", TableInfo.Column("endLocalDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSchedules.add(TableInfo.ForeignKey("medications", "CASCADE", "NO ACTION", listOf("medicationId"), listOf("id")))
        val _indicesSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSchedules.add(TableInfo.Index("index_schedules_medicationId", false, listOf("medicationId"), listOf("ASC")))
        val _infoSchedules: TableInfo = TableInfo("schedules", _columnsSchedules, _foreignKeysSchedules, _indicesSchedules)
        val _existingSchedules: TableInfo = TableInfo.read(connection, "schedules")
        if (!_infoSchedules.equals(_existingSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedules(com.caldatia.app.data.local.entity.ScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingSchedules)
        }
        val _columnsScheduleDates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScheduleDates.put("scheduleId", TableInfo.Column("scheduleId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // A position of 2 makes localDate the second column of the composite primary key, after
        // scheduleId at position 1. This matches PRIMARY KEY(scheduleId, localDate).
        _columnsScheduleDates.put("localDate", TableInfo.Column("localDate", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleDates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysScheduleDates.add(TableInfo.ForeignKey("schedules", "CASCADE", "NO ACTION", listOf("scheduleId"), listOf("id")))
        val _indicesScheduleDates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScheduleDates.add(TableInfo.Index("index_schedule_dates_scheduleId", false, listOf("scheduleId"), listOf("ASC")))
        val _infoScheduleDates: TableInfo = TableInfo("schedule_dates", _columnsScheduleDates, _foreignKeysScheduleDates, _indicesScheduleDates)
        val _existingScheduleDates: TableInfo = TableInfo.read(connection, "schedule_dates")
        if (!_infoScheduleDates.equals(_existingScheduleDates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedule_dates(com.caldatia.app.data.local.entity.ScheduleDateEntity).
              | Expected:
              |""".trimMargin() + _infoScheduleDates + """
              |
              | Found:
              |""".trimMargin() + _existingScheduleDates)
        }
        val _columnsDoseOccurrences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDoseOccurrences.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("scheduleId", TableInfo.Column("scheduleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("scheduledAtEpochMillis", TableInfo.Column("scheduledAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("originalTimezoneId", TableInfo.Column("originalTimezoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("snoozeCount", TableInfo.Column("snoozeCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("snoozedUntilEpochMillis", TableInfo.Column("snoozedUntilEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("lifecycleState", TableInfo.Column("lifecycleState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("closedAtEpochMillis", TableInfo.Column("closedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("medicationDisplayName", TableInfo.Column("medicationDisplayName", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseOccurrences.put("medicationDosageText", TableInfo.Column("medicationDosageText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected here, consistent with the CREATE TABLE. Adding one to the
        // entity would require changing both places and migrating existing files.
        val _foreignKeysDoseOccurrences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDoseOccurrences: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDoseOccurrences.add(TableInfo.Index("index_dose_occurrences_scheduleId", false, listOf("scheduleId"), listOf("ASC")))
        _indicesDoseOccurrences.add(TableInfo.Index("index_dose_occurrences_scheduledAtEpochMillis", false, listOf("scheduledAtEpochMillis"), listOf("ASC")))
        // The unique flag is true here, so the check also catches a file where this pair index
        // exists but was created without UNIQUE.
        _indicesDoseOccurrences.add(TableInfo.Index("index_dose_occurrences_scheduleId_scheduledAtEpochMillis", true, listOf("scheduleId", "scheduledAtEpochMillis"), listOf("ASC", "ASC")))
        val _infoDoseOccurrences: TableInfo = TableInfo("dose_occurrences", _columnsDoseOccurrences, _foreignKeysDoseOccurrences, _indicesDoseOccurrences)
        val _existingDoseOccurrences: TableInfo = TableInfo.read(connection, "dose_occurrences")
        if (!_infoDoseOccurrences.equals(_existingDoseOccurrences)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dose_occurrences(com.caldatia.app.data.local.entity.DoseOccurrenceEntity).
              | Expected:
              |""".trimMargin() + _infoDoseOccurrences + """
              |
              | Found:
              |""".trimMargin() + _existingDoseOccurrences)
        }
        val _columnsDoseEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDoseEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("occurrenceId", TableInfo.Column("occurrenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("actorId", TableInfo.Column("actorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("actorType", TableInfo.Column("actorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("deviceActionAtEpochMillis", TableInfo.Column("deviceActionAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("serverReceivedAtEpochMillis", TableInfo.Column("serverReceivedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvents.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // dose_events is also expected without foreign keys. Its two indexes cover lookups by
        // occurrence and by device action time.
        val _foreignKeysDoseEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDoseEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDoseEvents.add(TableInfo.Index("index_dose_events_occurrenceId", false, listOf("occurrenceId"), listOf("ASC")))
        _indicesDoseEvents.add(TableInfo.Index("index_dose_events_deviceActionAtEpochMillis", false, listOf("deviceActionAtEpochMillis"), listOf("ASC")))
        val _infoDoseEvents: TableInfo = TableInfo("dose_events", _columnsDoseEvents, _foreignKeysDoseEvents, _indicesDoseEvents)
        val _existingDoseEvents: TableInfo = TableInfo.read(connection, "dose_events")
        if (!_infoDoseEvents.equals(_existingDoseEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dose_events(com.caldatia.app.data.local.entity.DoseEventEntity).
              | Expected:
              |""".trimMargin() + _infoDoseEvents + """
              |
              | Found:
              |""".trimMargin() + _existingDoseEvents)
        }
        val _columnsMedicationSupply: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedicationSupply.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("trackingEnabled", TableInfo.Column("trackingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("amountPerDoseScaled", TableInfo.Column("amountPerDoseScaled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("lowSupplyThresholdScaled", TableInfo.Column("lowSupplyThresholdScaled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationSupply.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedicationSupply: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The foreign key sits on the primary-key column medicationId, which gives the
        // one-supply-row-per-medication rule checked above.
        _foreignKeysMedicationSupply.add(TableInfo.ForeignKey("medications", "CASCADE", "NO ACTION", listOf("medicationId"), listOf("id")))
        val _indicesMedicationSupply: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMedicationSupply.add(TableInfo.Index("index_medication_supply_profileId", false, listOf("profileId"), listOf("ASC")))
        val _infoMedicationSupply: TableInfo = TableInfo("medication_supply", _columnsMedicationSupply, _foreignKeysMedicationSupply, _indicesMedicationSupply)
        val _existingMedicationSupply: TableInfo = TableInfo.read(connection, "medication_supply")
        if (!_infoMedicationSupply.equals(_existingMedicationSupply)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |medication_supply(com.caldatia.app.data.local.entity.MedicationSupplyEntity).
              | Expected:
              |""".trimMargin() + _infoMedicationSupply + """
              |
              | Found:
              |""".trimMargin() + _existingMedicationSupply)
        }
        val _columnsSupplyLedgerEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSupplyLedgerEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // occurrenceId and doseConsumptionKey are the two nullable columns of the ledger table.
        // Their not-null flag of false must match the CREATE TABLE.
        _columnsSupplyLedgerEntries.put("occurrenceId", TableInfo.Column("occurrenceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("transactionType", TableInfo.Column("transactionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("quantityDeltaScaled", TableInfo.Column("quantityDeltaScaled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("recordedAtEpochMillis", TableInfo.Column("recordedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSupplyLedgerEntries.put("doseConsumptionKey", TableInfo.Column("doseConsumptionKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSupplyLedgerEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSupplyLedgerEntries.add(TableInfo.ForeignKey("medications", "CASCADE", "NO ACTION", listOf("medicationId"), listOf("id")))
        val _indicesSupplyLedgerEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSupplyLedgerEntries.add(TableInfo.Index("index_supply_ledger_entries_profileId", false, listOf("profileId"), listOf("ASC")))
        _indicesSupplyLedgerEntries.add(TableInfo.Index("index_supply_ledger_entries_medicationId", false, listOf("medicationId"), listOf("ASC")))
        // The unique flag must match CREATE UNIQUE INDEX. Otherwise the null-tolerant,
        // once-per-key rule on doseConsumptionKey would not hold in the file.
        _indicesSupplyLedgerEntries.add(TableInfo.Index("index_supply_ledger_entries_doseConsumptionKey", true, listOf("doseConsumptionKey"), listOf("ASC")))
        val _infoSupplyLedgerEntries: TableInfo = TableInfo("supply_ledger_entries", _columnsSupplyLedgerEntries, _foreignKeysSupplyLedgerEntries, _indicesSupplyLedgerEntries)
        val _existingSupplyLedgerEntries: TableInfo = TableInfo.read(connection, "supply_ledger_entries")
        if (!_infoSupplyLedgerEntries.equals(_existingSupplyLedgerEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |supply_ledger_entries(com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity).
              | Expected:
              |""".trimMargin() + _infoSupplyLedgerEntries + """
              |
              | Found:
              |""".trimMargin() + _existingSupplyLedgerEntries)
        }
        // This is reached only when all eight tables matched, and Room then finishes opening the
        // database.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches all eight tables, so queries observing any of them are told when a write
   * changes that table. The empty shadow-table and view maps mean no FTS tables or database views
   * are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "medications", "medication_subjects", "schedules", "schedule_dates", "dose_occurrences", "dose_events", "medication_supply", "supply_ledger_entries")
  }

  /**
   * This deletes the rows of every listed table while keeping their structure. The true flag tells
   * Room that foreign keys exist among these tables, so it handles them while clearing instead of
   * failing partway through the list.
   */
  public override fun clearAllTables() {
    super.performClear(true, "medications", "medication_subjects", "schedules", "schedule_dates", "dose_occurrences", "dose_events", "medication_supply", "supply_ledger_entries")
  }

  /**
   * The map pairs each DAO interface with the converter classes its implementation reports as
   * required. Room uses it to check that every needed type converter was given when the database
   * was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MedicationDao::class, MedicationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MedicationSubjectDao::class, MedicationSubjectDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReminderDao::class, ReminderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SupplyDao::class, SupplyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared and no auto-migrations are produced. Moving an existing
   * file to this schema version therefore depends on migrations supplied when the database is
   * built, or on Room recreating the tables.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = emptyList()

  /**
   * Each accessor returns the lazily built DAO, so repeated calls give the same object for the
   * life of this database instance.
   */
  public override fun medicationDao(): MedicationDao = _medicationDao.value

  public override fun medicationSubjectDao(): MedicationSubjectDao = _medicationSubjectDao.value

  public override fun reminderDao(): ReminderDao = _reminderDao.value

  public override fun supplyDao(): SupplyDao = _supplyDao.value
}
