/*
 * Implements ReminderDao on Room's coroutine helpers. It turns each DAO call into SQL over the
 * schedules, schedule_dates, dose_occurrences, dose_events and medications tables. Writes run
 * inside a writable transaction through performSuspending, either through entity adapters built
 * once in init or through hand-bound UPDATE and DELETE statements. One-shot reads use a read-only
 * connection with no transaction. The observe methods wrap the same kind of query in createFlow,
 * so it runs again whenever a watched table changes. Every read prepares a statement, binds
 * arguments by 1-based position, finds columns by name, maps rows into entities and closes the
 * statement in finally.
 */
package com.caldatia.app.`data`.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.`data`.local.entity.DoseEventEntity
import com.caldatia.app.`data`.local.entity.DoseOccurrenceEntity
import com.caldatia.app.`data`.local.entity.ScheduleDateEntity
import com.caldatia.app.`data`.local.entity.ScheduleEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and five adapters. Every field is a val assigned only in init, so no
 * method changes the DAO's own state; all mutable state lives in the database.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class ReminderDao_Impl(
  __db: RoomDatabase,
) : ReminderDao {
  /**
   * The database whose connections every method borrows through performSuspending or createFlow.
   * It is also the source of the table invalidations that make the observe flows re-query.
   */
  private val __db: RoomDatabase

  /**
   * Inserter for schedule_dates rows, used only by insertScheduleDates. What happens on a key
   * conflict is decided inside the adapter class, not in this file.
   */
  private val __insertAdapterOfScheduleDateEntity: EntityInsertAdapter<ScheduleDateEntity>

  /**
   * Inserter used only by insertOccurrence so that a row id can be returned. upsertOccurrence
   * writes the same entity through a separate adapter pair, so the two write paths can treat an
   * existing id differently.
   */
  private val __insertAdapterOfDoseOccurrenceEntity: EntityInsertAdapter<DoseOccurrenceEntity>

  /**
   * Insert-then-update pair for schedules. EntityUpsertAdapter first tries the insert. When SQLite
   * reports a unique-constraint conflict, it runs the update adapter for the same entity instead.
   */
  private val __upsertAdapterOfScheduleEntity: EntityUpsertAdapter<ScheduleEntity>

  /**
   * Upsert pair for dose_occurrences. It is independent of the plain inserter above.
   */
  private val __upsertAdapterOfDoseOccurrenceEntity: EntityUpsertAdapter<DoseOccurrenceEntity>

  /**
   * Upsert pair for dose_events, used by appendEvent. An event whose key already exists is updated
   * rather than stored a second time.
   */
  private val __upsertAdapterOfDoseEventEntity: EntityUpsertAdapter<DoseEventEntity>
  /**
   * Builds every adapter once per DAO instance. Each adapter carries its own SQL and binding code
   * and is reused on every call with whatever connection that call received.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfScheduleDateEntity = ScheduleDateInsertAdapter()
    this.__insertAdapterOfDoseOccurrenceEntity = DoseOccurrenceInsertOrIgnoreAdapter()
    this.__upsertAdapterOfScheduleEntity = EntityUpsertAdapter<ScheduleEntity>(ScheduleInsertAdapter(),
        ScheduleUpdateAdapter())
    this.__upsertAdapterOfDoseOccurrenceEntity =
        EntityUpsertAdapter<DoseOccurrenceEntity>(DoseOccurrenceInsertAdapter(),
        DoseOccurrenceUpdateAdapter())
    this.__upsertAdapterOfDoseEventEntity =
        EntityUpsertAdapter<DoseEventEntity>(DoseEventInsertAdapter(),
        DoseEventUpdateAdapter())
  }

  /**
   * Inserts the whole list inside one write transaction. If any element fails, the exception ends
   * the transaction and the rows already inserted in this call are rolled back. An empty list
   * opens and commits a transaction that contains no statements.
   */
  public override suspend fun insertScheduleDates(dates: List<ScheduleDateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduleDateEntity.insert(_connection, dates)
  }

  /**
   * Returns the Long row id that insertAndReturnId reports for this one occurrence. What that id
   * looks like when the occurrence's key already exists depends on the inserter's conflict
   * handling.
   */
  public override suspend fun insertOccurrence(occurrence: DoseOccurrenceEntity): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfDoseOccurrenceEntity.insertAndReturnId(_connection, occurrence)
  }

  /**
   * Creates or replaces one schedule row in its own transaction. The entity's isActive value is
   * written too, so upserting a retired schedule with isActive true brings it back into
   * observeActiveSchedules and countActiveSchedules.
   */
  public override suspend fun upsertSchedule(schedule: ScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfScheduleEntity.upsert(_connection, schedule)
  }

  /**
   * Writes the occurrence whether or not its id exists yet. It applies no lifecycleState condition
   * of its own, unlike closeOccurrence and correctFinalStatus, which check the stored state in
   * SQL.
   */
  public override suspend fun upsertOccurrence(occurrence: DoseOccurrenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDoseOccurrenceEntity.upsert(_connection, occurrence)
  }

  /**
   * Writes the event through the upsert adapter. Calling it twice with the same event key changes
   * the stored row instead of adding a second one. Subscribers of observeEvents re-query once the
   * transaction commits.
   */
  public override suspend fun appendEvent(event: DoseEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDoseEventEntity.upsert(_connection, event)
  }

  /**
   * Looks up one schedule by id. LIMIT 1 lets a single step() decide the outcome: a mapped entity,
   * or null when the id is unknown. An unknown id never raises an exception.
   */
  public override suspend fun getSchedule(id: String): ScheduleEntity? {
    val _sql: String = "SELECT * FROM schedules WHERE id = ? LIMIT 1"
    // Read-only and outside a transaction, because a single SELECT needs no atomicity with any
    // other statement.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on every path, including when a column
      // lookup or a getter throws.
      try {
        var _argIndex: Int = 1
        // Binds the id to the only placeholder. SQLite numbers placeholders from 1, not 0.
        _stmt.bindText(_argIndex, id)
        // Column positions are resolved by name from the SELECT * result. If the table lacks a
        // column, getColumnIndexOrThrow throws instead of letting a stale index read the wrong
        // value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfLocalHour: Int = getColumnIndexOrThrow(_stmt, "localHour")
        val _columnIndexOfLocalMinute: Int = getColumnIndexOrThrow(_stmt, "localMinute")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfStartLocalDate: Int = getColumnIndexOrThrow(_stmt, "startLocalDate")
        val _columnIndexOfEndMode: Int = getColumnIndexOrThrow(_stmt, "endMode")
        val _columnIndexOfEndAfterDays: Int = getColumnIndexOrThrow(_stmt, "endAfterDays")
        val _columnIndexOfEndLocalDate: Int = getColumnIndexOrThrow(_stmt, "endLocalDate")
        // Declared without a value, so each branch below must assign it exactly once; Kotlin's
        // definite-assignment check enforces this.
        val _result: ScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpLocalHour: Int
          // SQLite integers come back as Long. toInt keeps the low 32 bits, so an hour such as 14
          // passes unchanged, while a stored value outside Int range would wrap.
          _tmpLocalHour = _stmt.getLong(_columnIndexOfLocalHour).toInt()
          val _tmpLocalMinute: Int
          _tmpLocalMinute = _stmt.getLong(_columnIndexOfLocalMinute).toInt()
          val _tmpDaysOfWeekMask: Int
          // The mask is copied as a raw Int without decoding any bits. Interpreting it is left to
          // the code that reads ScheduleEntity.
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // isActive is stored as an integer and turned into a Boolean on the next line. 0 becomes
          // false, and any other value, for example 1 or 2, becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRecurrenceType: String
          _tmpRecurrenceType = _stmt.getText(_columnIndexOfRecurrenceType)
          // Nullable columns are tested with isNull first. getLong on a NULL column yields 0,
          // which would turn a missing interval into an interval of 0 days.
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          // The start date stays a String here. Any parsing into a date type happens outside this
          // DAO.
          val _tmpStartLocalDate: String?
          if (_stmt.isNull(_columnIndexOfStartLocalDate)) {
            _tmpStartLocalDate = null
          } else {
            _tmpStartLocalDate = _stmt.getText(_columnIndexOfStartLocalDate)
          }
          // endMode is read without a null check, so every row must hold a non-null value for it.
          val _tmpEndMode: String
          _tmpEndMode = _stmt.getText(_columnIndexOfEndMode)
          val _tmpEndAfterDays: Int?
          if (_stmt.isNull(_columnIndexOfEndAfterDays)) {
            _tmpEndAfterDays = null
          } else {
            _tmpEndAfterDays = _stmt.getLong(_columnIndexOfEndAfterDays).toInt()
          }
          val _tmpEndLocalDate: String?
          if (_stmt.isNull(_columnIndexOfEndLocalDate)) {
            _tmpEndLocalDate = null
          } else {
            _tmpEndLocalDate = _stmt.getText(_columnIndexOfEndLocalDate)
          }
          // Arguments are passed by position, so their order must match ScheduleEntity's
          // constructor exactly. If the entity's fields are reordered without this call changing,
          // values of the same type would silently swap, for example localHour and localMinute.
          _result = ScheduleEntity(_tmpId,_tmpMedicationId,_tmpLocalHour,_tmpLocalMinute,_tmpDaysOfWeekMask,_tmpTimezoneId,_tmpIsActive,_tmpRecurrenceType,_tmpIntervalDays,_tmpStartLocalDate,_tmpEndMode,_tmpEndAfterDays,_tmpEndLocalDate)
        } else {
          // step() returned false, meaning no row has this id, so the method returns null.
          _result = null
        }
        // Last expression of the lambda, so it becomes performSuspending's result and therefore
        // the method's return value.
        _result
      } finally {
        // Closing here releases the statement while the block still holds the connection, before
        // performSuspending gives the connection back.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every schedule of a medication, active or retired. Rows are sorted by time of day and
   * then by id, so schedules at the same time keep a stable order. Example: 08:30 sorts before
   * 09:05, and two 08:30 rows sort by their id text.
   */
  public override suspend fun schedulesForMedication(medicationId: String): List<ScheduleEntity> {
    val _sql: String = "SELECT * FROM schedules WHERE medicationId = ? ORDER BY localHour, localMinute, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, medicationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfLocalHour: Int = getColumnIndexOrThrow(_stmt, "localHour")
        val _columnIndexOfLocalMinute: Int = getColumnIndexOrThrow(_stmt, "localMinute")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfStartLocalDate: Int = getColumnIndexOrThrow(_stmt, "startLocalDate")
        val _columnIndexOfEndMode: Int = getColumnIndexOrThrow(_stmt, "endMode")
        val _columnIndexOfEndAfterDays: Int = getColumnIndexOrThrow(_stmt, "endAfterDays")
        val _columnIndexOfEndLocalDate: Int = getColumnIndexOrThrow(_stmt, "endLocalDate")
        // Starts empty, so a medication with no schedules gives an empty list, never null.
        val _result: MutableList<ScheduleEntity> = mutableListOf()
        // Each step() moves to the next row. The loop ends when step() returns false after the
        // last row.
        while (_stmt.step()) {
          val _item: ScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpLocalHour: Int
          _tmpLocalHour = _stmt.getLong(_columnIndexOfLocalHour).toInt()
          val _tmpLocalMinute: Int
          _tmpLocalMinute = _stmt.getLong(_columnIndexOfLocalMinute).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRecurrenceType: String
          _tmpRecurrenceType = _stmt.getText(_columnIndexOfRecurrenceType)
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          val _tmpStartLocalDate: String?
          if (_stmt.isNull(_columnIndexOfStartLocalDate)) {
            _tmpStartLocalDate = null
          } else {
            _tmpStartLocalDate = _stmt.getText(_columnIndexOfStartLocalDate)
          }
          val _tmpEndMode: String
          _tmpEndMode = _stmt.getText(_columnIndexOfEndMode)
          val _tmpEndAfterDays: Int?
          if (_stmt.isNull(_columnIndexOfEndAfterDays)) {
            _tmpEndAfterDays = null
          } else {
            _tmpEndAfterDays = _stmt.getLong(_columnIndexOfEndAfterDays).toInt()
          }
          val _tmpEndLocalDate: String?
          if (_stmt.isNull(_columnIndexOfEndLocalDate)) {
            _tmpEndLocalDate = null
          } else {
            _tmpEndLocalDate = _stmt.getText(_columnIndexOfEndLocalDate)
          }
          // Same positional mapping as getSchedule. Each row becomes a new entity, appended in
          // query order.
          _item = ScheduleEntity(_tmpId,_tmpMedicationId,_tmpLocalHour,_tmpLocalMinute,_tmpDaysOfWeekMask,_tmpTimezoneId,_tmpIsActive,_tmpRecurrenceType,_tmpIntervalDays,_tmpStartLocalDate,_tmpEndMode,_tmpEndAfterDays,_tmpEndLocalDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow that runs the query when collected and again each time the schedules table
   * is invalidated by a write. Retired rows (isActive = 0) are filtered out in SQL, so after
   * retireSchedule the schedule is missing from the next emission.
   */
  public override fun observeActiveSchedules(medicationId: String): Flow<List<ScheduleEntity>> {
    val _sql: String =
        "SELECT * FROM schedules WHERE medicationId = ? AND isActive = 1 ORDER BY localHour, localMinute, id"
    // The table array names what is watched. Only writes to schedules re-run this query; changes
    // to other tables, such as medications, do not.
    return createFlow(__db, false, arrayOf("schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The medicationId captured from the call is bound on every run, so the flow follows the
        // same medication for its whole lifetime.
        _stmt.bindText(_argIndex, medicationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfLocalHour: Int = getColumnIndexOrThrow(_stmt, "localHour")
        val _columnIndexOfLocalMinute: Int = getColumnIndexOrThrow(_stmt, "localMinute")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfStartLocalDate: Int = getColumnIndexOrThrow(_stmt, "startLocalDate")
        val _columnIndexOfEndMode: Int = getColumnIndexOrThrow(_stmt, "endMode")
        val _columnIndexOfEndAfterDays: Int = getColumnIndexOrThrow(_stmt, "endAfterDays")
        val _columnIndexOfEndLocalDate: Int = getColumnIndexOrThrow(_stmt, "endLocalDate")
        val _result: MutableList<ScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpLocalHour: Int
          _tmpLocalHour = _stmt.getLong(_columnIndexOfLocalHour).toInt()
          val _tmpLocalMinute: Int
          _tmpLocalMinute = _stmt.getLong(_columnIndexOfLocalMinute).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // For this query the flag is always true, because the WHERE clause keeps only isActive =
          // 1 rows. It is still read from the column like any other field.
          _tmpIsActive = _tmp != 0
          val _tmpRecurrenceType: String
          _tmpRecurrenceType = _stmt.getText(_columnIndexOfRecurrenceType)
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          val _tmpStartLocalDate: String?
          if (_stmt.isNull(_columnIndexOfStartLocalDate)) {
            _tmpStartLocalDate = null
          } else {
            _tmpStartLocalDate = _stmt.getText(_columnIndexOfStartLocalDate)
          }
          val _tmpEndMode: String
          _tmpEndMode = _stmt.getText(_columnIndexOfEndMode)
          val _tmpEndAfterDays: Int?
          if (_stmt.isNull(_columnIndexOfEndAfterDays)) {
            _tmpEndAfterDays = null
          } else {
            _tmpEndAfterDays = _stmt.getLong(_columnIndexOfEndAfterDays).toInt()
          }
          val _tmpEndLocalDate: String?
          if (_stmt.isNull(_columnIndexOfEndLocalDate)) {
            _tmpEndLocalDate = null
          } else {
            _tmpEndLocalDate = _stmt.getText(_columnIndexOfEndLocalDate)
          }
          _item = ScheduleEntity(_tmpId,_tmpMedicationId,_tmpLocalHour,_tmpLocalMinute,_tmpDaysOfWeekMask,_tmpTimezoneId,_tmpIsActive,_tmpRecurrenceType,_tmpIntervalDays,_tmpStartLocalDate,_tmpEndMode,_tmpEndAfterDays,_tmpEndLocalDate)
          _result.add(_item)
        }
        // Each emission is a new list. Later runs never change a list that was already emitted.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches every occurrence, in any state, that belongs to any of the given schedules. The SQL is
   * built at call time because the number of placeholders must equal the list size. Example: three
   * ids produce IN (?,?,?).
   */
  public override suspend fun occurrencesForSchedules(scheduleIds: List<String>): List<DoseOccurrenceEntity> {
    // A prepared statement needs a fixed number of placeholders, so the IN clause is assembled as
    // text for this exact number of ids.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM dose_occurrences WHERE scheduleId IN (")
    val _inputSize: Int = scheduleIds.size
    // An empty list produces IN (), which SQLite accepts and which matches no rows, so the result
    // is an empty list. A list longer than SQLite's bound-parameter limit makes prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order at positions 1 to n, matching the placeholders appended
        // above. Duplicate ids do no harm, because IN matches each row only once.
        for (_item: String in scheduleIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        // lifecycleState is plain text. The SQL in this class uses the values PENDING, SNOOZED,
        // TAKEN, SKIPPED and UNACKNOWLEDGED.
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        // There is no ORDER BY, so rows arrive in whatever order SQLite scans them. Callers that
        // need time order must sort the list themselves.
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          // The scheduled instant is read as a full Long of epoch milliseconds, with no narrowing
          // to Int.
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          // snoozeCount is narrowed to Int, the same way as the schedule's integer fields.
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          // The isNull guard makes an occurrence that was never snoozed read as null instead of
          // epoch 0.
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          // closedAtEpochMillis stays null while the occurrence is open. Among the methods here,
          // closeOccurrence is the one that sets it.
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          // Twelve arguments in DoseOccurrenceEntity's parameter order. Three of them are nullable
          // and come from the isNull branches above.
          _item_1 = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of schedules that are active and whose medication is active and belongs to the
   * profile. The inner join drops any schedule whose medicationId has no matching medications row.
   * With no ORDER BY, the order of the ids is unspecified.
   */
  public override suspend fun activeScheduleIdsForProfile(profileId: String): List<String> {
    val _sql: String =
        "SELECT schedules.id FROM schedules INNER JOIN medications ON medications.id = schedules.medicationId WHERE medications.profileId = ? AND medications.isActive = 1 AND schedules.isActive = 1"
    // One SELECT reads both tables, so the two isActive filters see the same snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is read directly without a name lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all occurrences of one schedule in any lifecycle state, unordered. nextPendingAfter is
   * the narrowed, ordered version of this query.
   */
  public override suspend fun occurrencesForSchedule(scheduleId: String): List<DoseOccurrenceEntity> {
    val _sql: String = "SELECT * FROM dose_occurrences WHERE scheduleId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scheduleId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored localDate strings of one schedule, sorted by SQLite's text comparison. The
   * order is chronological only if the strings' format sorts that way.
   */
  public override suspend fun selectedLocalDates(scheduleId: String): List<String> {
    val _sql: String = "SELECT localDate FROM schedule_dates WHERE scheduleId = ? ORDER BY localDate"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scheduleId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is localDate, the only selected column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one occurrence by id, or null. The read runs outside any transaction, so the state can
   * change before a later write. closeOccurrence therefore checks the state itself in SQL instead
   * of relying on this read.
   */
  public override suspend fun getOccurrence(id: String): DoseOccurrenceEntity? {
    val _sql: String = "SELECT * FROM dose_occurrences WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        // A single step is enough, because LIMIT 1 guarantees at most one row.
        val _result: DoseOccurrenceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          // Built only when step() found the row; otherwise the else branch returns null.
          _result = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An occurrence is open when lifecycleState is PENDING or SNOOZED. It is expired once a full
   * dayMs has passed since its scheduled time, and results come oldest first. Example: scheduled
   * at 1,000 with dayMs 86,400,000 and now 86,401,000 gives 86,401,000 <= 86,401,000, so the row
   * is returned. The boundary is included.
   */
  public override suspend fun getExpiredOpenOccurrences(
    now: Long,
    dayMs: Long,
  ): List<DoseOccurrenceEntity> {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis + ? <= ? ORDER BY scheduledAtEpochMillis"
    // A one-shot read. Changes made after the call are not reported, unlike the observe methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in SQL order: the first ? is the offset added to
        // scheduledAtEpochMillis, and the second is now. Swapping them would compare each sum
        // against the wrong value.
        _stmt.bindLong(_argIndex, dayMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          // Each returned occurrence was open when it was read. Closing it later goes through
          // closeOccurrence, whose guard skips rows that were closed in the meantime.
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The complement of getExpiredOpenOccurrences for the same now and dayMs. The strict > here and
   * the <= there put every open occurrence into exactly one of the two lists. Example: with the
   * numbers above but now 86,400,999, the sum 86,401,000 is greater than now, so the row is
   * returned here.
   */
  public override suspend fun getOpenOccurrencesWithinWindow(
    now: Long,
    dayMs: Long,
  ): List<DoseOccurrenceEntity> {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis + ? > ? ORDER BY scheduledAtEpochMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same binding order as the expired query: the offset first, then now.
        _stmt.bindLong(_argIndex, dayMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits a profile's occurrences whose scheduled time lies in [from, to], oldest first; BETWEEN
   * includes both ends. The query re-runs on every write to dose_occurrences, even writes that
   * touch other profiles. If from is greater than to, every emission is an empty list.
   */
  public override fun observeOccurrences(
    profileId: String,
    from: Long,
    to: Long,
  ): Flow<List<DoseOccurrenceEntity>> {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE profileId = ? AND scheduledAtEpochMillis BETWEEN ? AND ? ORDER BY scheduledAtEpochMillis"
    // Only dose_occurrences is watched, so writes to dose_events do not produce a new list.
    return createFlow(__db, false, arrayOf("dose_occurrences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        _argIndex = 2
        // from and to are bound as epoch-millisecond Longs at positions 2 and 3, after the profile
        // id at position 1.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeOccurrences with the same inclusive bounds, written as >= and <=. It
   * adds id as a tiebreaker, so two occurrences at the same millisecond keep a fixed order from
   * call to call.
   */
  public override suspend fun occurrencesInWindow(
    profileId: String,
    from: Long,
    to: Long,
  ): List<DoseOccurrenceEntity> {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE profileId = ? AND scheduledAtEpochMillis >= ? AND scheduledAtEpochMillis <= ? ORDER BY scheduledAtEpochMillis, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every occurrence of a profile, with no filter on time or state and no order. Each
   * write to dose_occurrences causes a full re-read of that profile's rows.
   */
  public override fun observeByProfile(profileId: String): Flow<List<DoseOccurrenceEntity>> {
    val _sql: String = "SELECT * FROM dose_occurrences WHERE profileId = ?"
    // Watches only dose_occurrences. Changes to schedules or events do not re-run this query.
    return createFlow(__db, false, arrayOf("dose_occurrences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams all schedules, active and retired, with no filter and no order. retireSchedule only
   * changes a row's isActive value, so a retired schedule stays in this list.
   */
  public override fun observeSchedules(): Flow<List<ScheduleEntity>> {
    val _sql: String = "SELECT * FROM schedules"
    // The statement has no placeholders, so nothing is bound before the column lookups.
    return createFlow(__db, false, arrayOf("schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfLocalHour: Int = getColumnIndexOrThrow(_stmt, "localHour")
        val _columnIndexOfLocalMinute: Int = getColumnIndexOrThrow(_stmt, "localMinute")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRecurrenceType: Int = getColumnIndexOrThrow(_stmt, "recurrenceType")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfStartLocalDate: Int = getColumnIndexOrThrow(_stmt, "startLocalDate")
        val _columnIndexOfEndMode: Int = getColumnIndexOrThrow(_stmt, "endMode")
        val _columnIndexOfEndAfterDays: Int = getColumnIndexOrThrow(_stmt, "endAfterDays")
        val _columnIndexOfEndLocalDate: Int = getColumnIndexOrThrow(_stmt, "endLocalDate")
        val _result: MutableList<ScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpLocalHour: Int
          _tmpLocalHour = _stmt.getLong(_columnIndexOfLocalHour).toInt()
          val _tmpLocalMinute: Int
          _tmpLocalMinute = _stmt.getLong(_columnIndexOfLocalMinute).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRecurrenceType: String
          _tmpRecurrenceType = _stmt.getText(_columnIndexOfRecurrenceType)
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          val _tmpStartLocalDate: String?
          if (_stmt.isNull(_columnIndexOfStartLocalDate)) {
            _tmpStartLocalDate = null
          } else {
            _tmpStartLocalDate = _stmt.getText(_columnIndexOfStartLocalDate)
          }
          val _tmpEndMode: String
          _tmpEndMode = _stmt.getText(_columnIndexOfEndMode)
          val _tmpEndAfterDays: Int?
          if (_stmt.isNull(_columnIndexOfEndAfterDays)) {
            _tmpEndAfterDays = null
          } else {
            _tmpEndAfterDays = _stmt.getLong(_columnIndexOfEndAfterDays).toInt()
          }
          val _tmpEndLocalDate: String?
          if (_stmt.isNull(_columnIndexOfEndLocalDate)) {
            _tmpEndLocalDate = null
          } else {
            _tmpEndLocalDate = _stmt.getText(_columnIndexOfEndLocalDate)
          }
          _item = ScheduleEntity(_tmpId,_tmpMedicationId,_tmpLocalHour,_tmpLocalMinute,_tmpDaysOfWeekMask,_tmpTimezoneId,_tmpIsActive,_tmpRecurrenceType,_tmpIntervalDays,_tmpStartLocalDate,_tmpEndMode,_tmpEndAfterDays,_tmpEndLocalDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every PENDING or SNOOZED occurrence across all profiles, with no time bound and no
   * order. For any now and dayMs, these are the same rows as getExpiredOpenOccurrences and
   * getOpenOccurrencesWithinWindow combined.
   */
  public override suspend fun getOpenOccurrences(): List<DoseOccurrenceEntity> {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE lifecycleState IN ('PENDING','SNOOZED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        // Starts empty, so the method returns an empty list when nothing is open.
        val _result: MutableList<DoseOccurrenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseOccurrenceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _item = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts active schedules regardless of their medication's state. activeScheduleIdsForProfile,
   * by contrast, also requires an active medication.
   */
  public override suspend fun countActiveSchedules(): Int {
    val _sql: String = "SELECT COUNT(*) FROM schedules WHERE isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, even when no schedule matches.
        // The else branch returning 0 only covers a step() that produces no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the earliest open occurrence of a schedule scheduled strictly after the given instant,
   * or null when none remains. An occurrence scheduled exactly at afterEpochMillis is excluded.
   * Example: rows at 100, 200 and 300 with afterEpochMillis 200 return the row at 300.
   */
  public override suspend fun nextPendingAfter(scheduleId: String, afterEpochMillis: Long):
      DoseOccurrenceEntity? {
    val _sql: String =
        "SELECT * FROM dose_occurrences WHERE scheduleId = ? AND lifecycleState IN ('PENDING','SNOOZED') AND scheduledAtEpochMillis > ? ORDER BY scheduledAtEpochMillis LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scheduleId)
        _argIndex = 2
        // scheduleId fills the first placeholder and the instant the second, matching their order
        // in the WHERE clause.
        _stmt.bindLong(_argIndex, afterEpochMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScheduledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scheduledAtEpochMillis")
        val _columnIndexOfOriginalTimezoneId: Int = getColumnIndexOrThrow(_stmt,
            "originalTimezoneId")
        val _columnIndexOfSnoozeCount: Int = getColumnIndexOrThrow(_stmt, "snoozeCount")
        val _columnIndexOfSnoozedUntilEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "snoozedUntilEpochMillis")
        val _columnIndexOfLifecycleState: Int = getColumnIndexOrThrow(_stmt, "lifecycleState")
        val _columnIndexOfClosedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "closedAtEpochMillis")
        val _columnIndexOfMedicationDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "medicationDisplayName")
        val _columnIndexOfMedicationDosageText: Int = getColumnIndexOrThrow(_stmt,
            "medicationDosageText")
        // The ascending sort followed by LIMIT 1 leaves only the earliest matching row.
        val _result: DoseOccurrenceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduleId: String
          _tmpScheduleId = _stmt.getText(_columnIndexOfScheduleId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScheduledAtEpochMillis: Long
          _tmpScheduledAtEpochMillis = _stmt.getLong(_columnIndexOfScheduledAtEpochMillis)
          val _tmpOriginalTimezoneId: String
          _tmpOriginalTimezoneId = _stmt.getText(_columnIndexOfOriginalTimezoneId)
          val _tmpSnoozeCount: Int
          _tmpSnoozeCount = _stmt.getLong(_columnIndexOfSnoozeCount).toInt()
          val _tmpSnoozedUntilEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntilEpochMillis)) {
            _tmpSnoozedUntilEpochMillis = null
          } else {
            _tmpSnoozedUntilEpochMillis = _stmt.getLong(_columnIndexOfSnoozedUntilEpochMillis)
          }
          val _tmpLifecycleState: String
          _tmpLifecycleState = _stmt.getText(_columnIndexOfLifecycleState)
          val _tmpClosedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtEpochMillis)) {
            _tmpClosedAtEpochMillis = null
          } else {
            _tmpClosedAtEpochMillis = _stmt.getLong(_columnIndexOfClosedAtEpochMillis)
          }
          val _tmpMedicationDisplayName: String
          _tmpMedicationDisplayName = _stmt.getText(_columnIndexOfMedicationDisplayName)
          val _tmpMedicationDosageText: String?
          if (_stmt.isNull(_columnIndexOfMedicationDosageText)) {
            _tmpMedicationDosageText = null
          } else {
            _tmpMedicationDosageText = _stmt.getText(_columnIndexOfMedicationDosageText)
          }
          _result = DoseOccurrenceEntity(_tmpId,_tmpScheduleId,_tmpMedicationId,_tmpProfileId,_tmpScheduledAtEpochMillis,_tmpOriginalTimezoneId,_tmpSnoozeCount,_tmpSnoozedUntilEpochMillis,_tmpLifecycleState,_tmpClosedAtEpochMillis,_tmpMedicationDisplayName,_tmpMedicationDosageText)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one occurrence's events in device-action time order, with id breaking ties. Because
   * appendEvent upserts, sending an event again replaces its row and the list keeps the same
   * length.
   */
  public override fun observeEvents(occurrenceId: String): Flow<List<DoseEventEntity>> {
    val _sql: String =
        "SELECT * FROM dose_events WHERE occurrenceId = ? ORDER BY deviceActionAtEpochMillis, id"
    // Watches only dose_events. Closing the occurrence itself does not make this list emit again.
    return createFlow(__db, false, arrayOf("dose_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, occurrenceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurrenceId: Int = getColumnIndexOrThrow(_stmt, "occurrenceId")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actorId")
        val _columnIndexOfActorType: Int = getColumnIndexOrThrow(_stmt, "actorType")
        val _columnIndexOfDeviceActionAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "deviceActionAtEpochMillis")
        val _columnIndexOfServerReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "serverReceivedAtEpochMillis")
        // syncState is read as a non-null String. serverReceivedAtEpochMillis is the only event
        // column checked for NULL.
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _result: MutableList<DoseEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOccurrenceId: String
          _tmpOccurrenceId = _stmt.getText(_columnIndexOfOccurrenceId)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpActorType: String
          _tmpActorType = _stmt.getText(_columnIndexOfActorType)
          val _tmpDeviceActionAtEpochMillis: Long
          _tmpDeviceActionAtEpochMillis = _stmt.getLong(_columnIndexOfDeviceActionAtEpochMillis)
          val _tmpServerReceivedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfServerReceivedAtEpochMillis)) {
            _tmpServerReceivedAtEpochMillis = null
          } else {
            _tmpServerReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfServerReceivedAtEpochMillis)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          // Eight arguments in DoseEventEntity's parameter order.
          _item = DoseEventEntity(_tmpId,_tmpOccurrenceId,_tmpEventType,_tmpActorId,_tmpActorType,_tmpDeviceActionAtEpochMillis,_tmpServerReceivedAtEpochMillis,_tmpSyncState)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all events of the listed occurrences in one write transaction. The placeholder list is
   * sized at call time, as in occurrencesForSchedules. An empty list becomes IN () and deletes
   * nothing.
   */
  public override suspend fun deleteEventsForOccurrences(occurrenceIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM dose_events WHERE occurrenceId IN (")
    val _inputSize: Int = occurrenceIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs on a writable connection inside a transaction, which commits only if the block finishes
    // without throwing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in occurrenceIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so one step() executes it. The number of deleted rows is not
        // returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes occurrences by id in a transaction of its own, separate from
   * deleteEventsForOccurrences. To remove occurrences and their events atomically, the caller must
   * wrap both calls in one enclosing transaction.
   */
  public override suspend fun deleteOccurrences(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM dose_occurrences WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Same write-transaction setup as the event deletion above. An empty id list deletes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every stored date of a schedule. Used with insertScheduleDates, it lets a caller
   * replace the date set, but each of the two calls commits on its own.
   */
  public override suspend fun deleteScheduleDates(scheduleId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_dates WHERE scheduleId = ?"
    // The SQL is prepared inside the block, on the connection that holds the transaction.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scheduleId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Retires one schedule by setting isActive to 0; the row and its occurrences stay. An unknown id
   * changes nothing and raises no error.
   */
  public override suspend fun retireSchedule(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE schedules SET isActive = 0 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Retires every schedule of the medication in one statement, including schedules that are
   * already inactive. No row count is returned.
   */
  public override suspend fun retireSchedulesForMedication(medicationId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE schedules SET isActive = 0 WHERE medicationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, medicationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves an open occurrence into the given state and stamps closedAt, but only while it is still
   * PENDING or SNOOZED. It returns 1 when the row was closed and 0 when the id is unknown or the
   * occurrence is already closed. A second call therefore leaves the first closure and its
   * timestamp intact.
   */
  public override suspend fun closeOccurrence(
    id: String,
    state: String,
    closedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE dose_occurrences SET lifecycleState = ?, closedAtEpochMillis = ? WHERE id = ? AND lifecycleState IN ('PENDING','SNOOZED')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind order follows the SQL: the new state, then the close time, then the id.
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      _stmt.bindLong(_argIndex, closedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // step() executes the UPDATE. It yields no result row, so its return value is ignored.
      _stmt.step()
      // changes() is read on the same connection right after step(), so it reports this UPDATE.
      // Running another statement first would make it report that statement instead.
      return@performSuspending getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites a closed occurrence from one final state to another. The row must match id, profileId
   * and currentState, and its stored state must be TAKEN, SKIPPED or UNACKNOWLEDGED. A PENDING
   * row, a row of another profile or a stale currentState each give 0. The IN list limits the
   * stored state; targetState is bound exactly as the caller passes it.
   */
  public override suspend fun correctFinalStatus(
    id: String,
    profileId: String,
    currentState: String,
    targetState: String,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE dose_occurrences SET lifecycleState = ? WHERE id = ? AND profileId = ? AND lifecycleState = ? AND lifecycleState IN ('TAKEN','SKIPPED','UNACKNOWLEDGED')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // targetState takes position 1 because SET comes before WHERE. The WHERE values follow in
      // order: id, profileId, currentState.
      _stmt.bindText(_argIndex, targetState)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      _stmt.bindText(_argIndex, profileId)
      _argIndex = 4
      _stmt.bindText(_argIndex, currentState)
      _stmt.step()
      // Returns the number of rows this UPDATE rewrote, read from the same connection right after
      // step().
      return@performSuspending getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every occurrence from one profile id to another and returns how many rows the UPDATE
   * touched. Schedules, events and medications are not changed. SQLite counts matched rows even
   * when the new value equals the old one, so passing the same id twice returns that profile's
   * occurrence count.
   */
  public override suspend fun reassignProfile(fromId: String, toId: String): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE dose_occurrences SET profileId = ? WHERE profileId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
      // Read right after step() on this connection, so the count belongs to this UPDATE alone.
      return@performSuspending getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Declares that no type converters are needed. Every column above maps directly to String, Long,
   * Int or, through the integer comparison, Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
