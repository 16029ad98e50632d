/*
 * Stores and reads medication supply data in SQLite through Room, using two tables:
 * medication_supply, which holds one settings row per medication, and supply_ledger_entries, a
 * list of quantity changes that this class only inserts into. Writes go through two adapters built
 * once in init. Ledger rows use an insert-or-ignore adapter, and supply rows use an adapter that
 * tries an insert and then falls back to an update. Both kinds of write run inside a write
 * transaction opened by performSuspending. One-shot reads also use performSuspending, while the
 * observe methods wrap the same row-mapping code in createFlow, so their query re-runs whenever
 * the named table changes. Every query prepares its own statement, binds its single argument at
 * index 1, finds columns by name and closes the statement in a finally block.
 */
package com.caldatia.app.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Turns off the three named warning kinds for this class body only; it has no effect on how the
 * code runs.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
)
/**
 * Takes the RoomDatabase that owns both tables; the adapters built in init are reused by every
 * write call on this instance.
 */
public class SupplyDao_Impl(
    __db: RoomDatabase,
) : SupplyDao {
    /**
     * Kept for performSuspending and createFlow, which get their connections and transaction
     * handling from it; no connection is held as a field here.
     */
    private val __db: RoomDatabase

    /**
     * Writes ledger rows with INSERT OR IGNORE, so an entry that would break a uniqueness or NOT
     * NULL constraint on the table is skipped quietly instead of throwing.
     */
    private val __insertAdapterOfSupplyLedgerEntryEntity:
            EntityInsertAdapter<SupplyLedgerEntryEntity>

    /**
     * Pairs a plain insert with an update keyed on medicationId; the upsert tries the insert first
     * and runs the update when the insert hits a unique-key conflict.
     */
    private val __upsertAdapterOfMedicationSupplyEntity: EntityUpsertAdapter<MedicationSupplyEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfSupplyLedgerEntryEntity = object :
            EntityInsertAdapter<SupplyLedgerEntryEntity>() {
            // The order of this column list fixes the placeholder numbers 1 to 8 that bind fills
            // below.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `supply_ledger_entries` (`id`,`profileId`,`medicationId`,`occurrenceId`,`transactionType`,`quantityDeltaScaled`,`recordedAtEpochMillis`,`doseConsumptionKey`) VALUES (?,?,?,?,?,?,?,?)"

            // Placeholders must follow the column order in createQuery; if one side is reordered
            // without the other, values land in the wrong columns, and because most of them are
            // text or long, SQLite would not reject the mistake.
            protected override fun bind(statement: SQLiteStatement, entity: SupplyLedgerEntryEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.profileId)
                statement.bindText(3, entity.medicationId)
                // occurrenceId is optional, so a Kotlin null is written as SQL NULL rather than as
                // text; the ledger readers check isNull before calling getText to reverse this.
                val _tmpOccurrenceId: String? = entity.occurrenceId
                if (_tmpOccurrenceId == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpOccurrenceId)
                }
                statement.bindText(5, entity.transactionType)
                // The scaled quantity is stored as the whole-number long it arrives as; no scaling
                // happens here, so the caller owns the scale factor.
                statement.bindLong(6, entity.quantityDeltaScaled)
                statement.bindLong(7, entity.recordedAtEpochMillis)
                // An absent key is stored as NULL; NULL never compares equal under SQL rules, so
                // rows without a key are never matched by the equality filter in consumptionCount.
                val _tmpDoseConsumptionKey: String? = entity.doseConsumptionKey
                if (_tmpDoseConsumptionKey == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpDoseConsumptionKey)
                }
            }
        }
        // The insert half has no conflict clause, so a second row for the same medicationId raises
        // a constraint error, which the upsert adapter treats as the signal to run the update half
        // instead.
        this.__upsertAdapterOfMedicationSupplyEntity = EntityUpsertAdapter<MedicationSupplyEntity>(
            object : EntityInsertAdapter<MedicationSupplyEntity>() {
                // Lists seven columns, and the bind below fills placeholders 1 to 7 in exactly
                // this order.
                protected override fun createQuery(): String = "INSERT INTO `medication_supply` (`medicationId`,`profileId`,`trackingEnabled`,`unit`,`amountPerDoseScaled`,`lowSupplyThresholdScaled`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?)"

                protected override fun bind(statement: SQLiteStatement, entity: MedicationSupplyEntity) {
                    statement.bindText(1, entity.medicationId)
                    statement.bindText(2, entity.profileId)
                    // SQLite has no boolean type, so true is stored as 1 and false as 0; the
                    // readers map any non-zero value back to true.
                    val _tmp: Int = if (entity.trackingEnabled) 1 else 0
                    statement.bindLong(3, _tmp.toLong())
                    statement.bindText(4, entity.unit)
                    statement.bindLong(5, entity.amountPerDoseScaled)
                    statement.bindLong(6, entity.lowSupplyThresholdScaled)
                    statement.bindLong(7, entity.updatedAtEpochMillis)
                }
            },
            object : EntityDeleteOrUpdateAdapter<MedicationSupplyEntity>() {
                // Rewrites every column of the matching row, including the key, so afterwards the
                // stored row matches the entity passed to upsertSupply field for field.
                protected override fun createQuery(): String = "UPDATE `medication_supply` SET `medicationId` = ?,`profileId` = ?,`trackingEnabled` = ?,`unit` = ?,`amountPerDoseScaled` = ?,`lowSupplyThresholdScaled` = ?,`updatedAtEpochMillis` = ? WHERE `medicationId` = ?"

                protected override fun bind(statement: SQLiteStatement, entity: MedicationSupplyEntity) {
                    statement.bindText(1, entity.medicationId)
                    statement.bindText(2, entity.profileId)
                    val _tmp: Int = if (entity.trackingEnabled) 1 else 0
                    statement.bindLong(3, _tmp.toLong())
                    statement.bindText(4, entity.unit)
                    statement.bindLong(5, entity.amountPerDoseScaled)
                    statement.bindLong(6, entity.lowSupplyThresholdScaled)
                    statement.bindLong(7, entity.updatedAtEpochMillis)
                    // Placeholder 8 is the WHERE value; binding the same medicationId as
                    // placeholder 1 means the key is set to its own value, and the update still
                    // finds the row it targets.
                    statement.bindText(8, entity.medicationId)
                }
            },
        )
    }

    /**
     * Runs as a write (not read-only) inside a transaction, as the false, true arguments select,
     * and hands back the row id that the insert adapter reports.
     */
    public override suspend fun insertLedger(entry: SupplyLedgerEntryEntity): Long =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfSupplyLedgerEntryEntity.insertAndReturnId(_connection, entry)
        }

    /**
     * Uses the same write mode as insertLedger, so the insert attempt and any fallback update
     * happen on one connection inside one transaction, and no other writer can slip in between
     * them.
     */
    public override suspend fun upsertSupply(supply: MedicationSupplyEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __upsertAdapterOfMedicationSupplyEntity.upsert(_connection, supply)
        }

    /**
     * Returns the supply row for one medication, or null when none exists; with LIMIT 1 and a
     * single step, at most one row is read.
     */
    public override suspend fun getSupply(medicationId: String): MedicationSupplyEntity? {
        val _sql: String = "SELECT * FROM medication_supply WHERE medicationId = ? LIMIT 1"
        // Read-only and outside a transaction, as the true, false arguments select; nothing is
        // written, so there is nothing to roll back.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, medicationId)
                // Columns are found by name because the query uses SELECT *; if a column is
                // renamed or dropped, getColumnIndexOrThrow throws here before any row is read.
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfTrackingEnabled: Int =
                    getColumnIndexOrThrow(_stmt, "trackingEnabled")
                val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
                val _columnIndexOfAmountPerDoseScaled: Int =
                    getColumnIndexOrThrow(_stmt, "amountPerDoseScaled")
                val _columnIndexOfLowSupplyThresholdScaled: Int =
                    getColumnIndexOrThrow(_stmt, "lowSupplyThresholdScaled")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MedicationSupplyEntity?
                if (_stmt.step()) {
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpTrackingEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfTrackingEnabled).toInt()
                    // Any non-zero stored value counts as enabled; for example, 1 gives true and 0
                    // gives false.
                    _tmpTrackingEnabled = _tmp != 0
                    val _tmpUnit: String
                    _tmpUnit = _stmt.getText(_columnIndexOfUnit)
                    val _tmpAmountPerDoseScaled: Long
                    _tmpAmountPerDoseScaled = _stmt.getLong(_columnIndexOfAmountPerDoseScaled)
                    val _tmpLowSupplyThresholdScaled: Long
                    _tmpLowSupplyThresholdScaled = _stmt.getLong(_columnIndexOfLowSupplyThresholdScaled)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = MedicationSupplyEntity(_tmpMedicationId,_tmpProfileId,_tmpTrackingEnabled,_tmpUnit,_tmpAmountPerDoseScaled,_tmpLowSupplyThresholdScaled,_tmpUpdatedAtEpochMillis)
                } else {
                    // The null result reaches the caller as-is, so callers must treat an untracked
                    // medication and a missing row the same way.
                    _result = null
                }
                _result
            } finally {
                // Closed in finally so the prepared statement is released even when a column
                // lookup or row read throws.
                _stmt.close()
            }
        }
    }

    /**
     * Emits every supply row for one profile and re-queries after each write to medication_supply;
     * an empty list, never null, means the profile has no rows. The query has no ORDER BY, so the
     * list order follows whatever SQLite returns and should not be relied on.
     */
    public override fun observeByProfile(profileId: String): Flow<List<MedicationSupplyEntity>> {
        val _sql: String = "SELECT * FROM medication_supply WHERE profileId = ?"
        // The false argument keeps the query out of a transaction; the table array is what Room
        // watches to decide when to run this block again.
        return createFlow(__db, false, arrayOf("medication_supply")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfTrackingEnabled: Int =
                    getColumnIndexOrThrow(_stmt, "trackingEnabled")
                val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
                val _columnIndexOfAmountPerDoseScaled: Int =
                    getColumnIndexOrThrow(_stmt, "amountPerDoseScaled")
                val _columnIndexOfLowSupplyThresholdScaled: Int =
                    getColumnIndexOrThrow(_stmt, "lowSupplyThresholdScaled")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                // Built fresh on every re-run, so each emission is a separate list rather than an
                // update to an earlier one.
                val _result: MutableList<MedicationSupplyEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MedicationSupplyEntity
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpTrackingEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfTrackingEnabled).toInt()
                    _tmpTrackingEnabled = _tmp != 0
                    val _tmpUnit: String
                    _tmpUnit = _stmt.getText(_columnIndexOfUnit)
                    val _tmpAmountPerDoseScaled: Long
                    _tmpAmountPerDoseScaled = _stmt.getLong(_columnIndexOfAmountPerDoseScaled)
                    val _tmpLowSupplyThresholdScaled: Long
                    _tmpLowSupplyThresholdScaled = _stmt.getLong(_columnIndexOfLowSupplyThresholdScaled)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item = MedicationSupplyEntity(_tmpMedicationId,_tmpProfileId,_tmpTrackingEnabled,_tmpUnit,_tmpAmountPerDoseScaled,_tmpLowSupplyThresholdScaled,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A Flow form of getSupply: it emits null while no row exists, then a fresh entity after each
     * change to medication_supply. Invalidation works per table, so writes to other medications'
     * rows also trigger a re-query and can repeat an equal value.
     */
    public override fun observeSupply(medicationId: String): Flow<MedicationSupplyEntity?> {
        val _sql: String = "SELECT * FROM medication_supply WHERE medicationId = ? LIMIT 1"
        return createFlow(__db, false, arrayOf("medication_supply")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, medicationId)
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfTrackingEnabled: Int =
                    getColumnIndexOrThrow(_stmt, "trackingEnabled")
                val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
                val _columnIndexOfAmountPerDoseScaled: Int =
                    getColumnIndexOrThrow(_stmt, "amountPerDoseScaled")
                val _columnIndexOfLowSupplyThresholdScaled: Int =
                    getColumnIndexOrThrow(_stmt, "lowSupplyThresholdScaled")
                val _columnIndexOfUpdatedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
                val _result: MedicationSupplyEntity?
                if (_stmt.step()) {
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpTrackingEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfTrackingEnabled).toInt()
                    _tmpTrackingEnabled = _tmp != 0
                    val _tmpUnit: String
                    _tmpUnit = _stmt.getText(_columnIndexOfUnit)
                    val _tmpAmountPerDoseScaled: Long
                    _tmpAmountPerDoseScaled = _stmt.getLong(_columnIndexOfAmountPerDoseScaled)
                    val _tmpLowSupplyThresholdScaled: Long
                    _tmpLowSupplyThresholdScaled = _stmt.getLong(_columnIndexOfLowSupplyThresholdScaled)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = MedicationSupplyEntity(_tmpMedicationId,_tmpProfileId,_tmpTrackingEnabled,_tmpUnit,_tmpAmountPerDoseScaled,_tmpLowSupplyThresholdScaled,_tmpUpdatedAtEpochMillis)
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
     * Emits one profile's full ledger in time order and refreshes it after any insert into
     * supply_ledger_entries.
     */
    public override fun observeLedger(profileId: String): Flow<List<SupplyLedgerEntryEntity>> {
        // id breaks ties between entries recorded in the same millisecond; for example, two rows
        // at 1000 ms with ids a and b always come back as a then b, so the order is the same on
        // every emission.
        val _sql: String =
            "SELECT * FROM supply_ledger_entries WHERE profileId = ? ORDER BY recordedAtEpochMillis, id"
        // Watches only supply_ledger_entries, so changes to medication_supply do not re-run this
        // query.
        return createFlow(__db, false, arrayOf("supply_ledger_entries")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, profileId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfOccurrenceId: Int =
                    getColumnIndexOrThrow(_stmt, "occurrenceId")
                val _columnIndexOfTransactionType: Int =
                    getColumnIndexOrThrow(_stmt, "transactionType")
                val _columnIndexOfQuantityDeltaScaled: Int =
                    getColumnIndexOrThrow(_stmt, "quantityDeltaScaled")
                val _columnIndexOfRecordedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
                val _columnIndexOfDoseConsumptionKey: Int =
                    getColumnIndexOrThrow(_stmt, "doseConsumptionKey")
                val _result: MutableList<SupplyLedgerEntryEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SupplyLedgerEntryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpOccurrenceId: String?
                    if (_stmt.isNull(_columnIndexOfOccurrenceId)) {
                        _tmpOccurrenceId = null
                    } else {
                        _tmpOccurrenceId = _stmt.getText(_columnIndexOfOccurrenceId)
                    }
                    val _tmpTransactionType: String
                    _tmpTransactionType = _stmt.getText(_columnIndexOfTransactionType)
                    val _tmpQuantityDeltaScaled: Long
                    _tmpQuantityDeltaScaled = _stmt.getLong(_columnIndexOfQuantityDeltaScaled)
                    val _tmpRecordedAtEpochMillis: Long
                    _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
                    val _tmpDoseConsumptionKey: String?
                    if (_stmt.isNull(_columnIndexOfDoseConsumptionKey)) {
                        _tmpDoseConsumptionKey = null
                    } else {
                        _tmpDoseConsumptionKey = _stmt.getText(_columnIndexOfDoseConsumptionKey)
                    }
                    // Constructor arguments follow the entity's parameter order, not the
                    // result-set column order, which is why each value was first read by name.
                    _item = SupplyLedgerEntryEntity(_tmpId,_tmpProfileId,_tmpMedicationId,_tmpOccurrenceId,_tmpTransactionType,_tmpQuantityDeltaScaled,_tmpRecordedAtEpochMillis,_tmpDoseConsumptionKey)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-shot read of one medication's ledger, ordered the same way as observeLedger by time
     * and then id; it returns an empty list when the medication has no entries.
     */
    public override suspend fun ledgerForMedication(medicationId: String): List<SupplyLedgerEntryEntity> {
        val _sql: String =
            "SELECT * FROM supply_ledger_entries WHERE medicationId = ? ORDER BY recordedAtEpochMillis, id"
        // Read-only and outside a transaction, like getSupply; a ledger insert made at the same
        // moment may or may not appear in this result.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, medicationId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfOccurrenceId: Int =
                    getColumnIndexOrThrow(_stmt, "occurrenceId")
                val _columnIndexOfTransactionType: Int =
                    getColumnIndexOrThrow(_stmt, "transactionType")
                val _columnIndexOfQuantityDeltaScaled: Int =
                    getColumnIndexOrThrow(_stmt, "quantityDeltaScaled")
                val _columnIndexOfRecordedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
                val _columnIndexOfDoseConsumptionKey: Int =
                    getColumnIndexOrThrow(_stmt, "doseConsumptionKey")
                val _result: MutableList<SupplyLedgerEntryEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SupplyLedgerEntryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpOccurrenceId: String?
                    if (_stmt.isNull(_columnIndexOfOccurrenceId)) {
                        _tmpOccurrenceId = null
                    } else {
                        _tmpOccurrenceId = _stmt.getText(_columnIndexOfOccurrenceId)
                    }
                    val _tmpTransactionType: String
                    _tmpTransactionType = _stmt.getText(_columnIndexOfTransactionType)
                    val _tmpQuantityDeltaScaled: Long
                    _tmpQuantityDeltaScaled = _stmt.getLong(_columnIndexOfQuantityDeltaScaled)
                    val _tmpRecordedAtEpochMillis: Long
                    _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
                    val _tmpDoseConsumptionKey: String?
                    if (_stmt.isNull(_columnIndexOfDoseConsumptionKey)) {
                        _tmpDoseConsumptionKey = null
                    } else {
                        _tmpDoseConsumptionKey = _stmt.getText(_columnIndexOfDoseConsumptionKey)
                    }
                    _item = SupplyLedgerEntryEntity(_tmpId,_tmpProfileId,_tmpMedicationId,_tmpOccurrenceId,_tmpTransactionType,_tmpQuantityDeltaScaled,_tmpRecordedAtEpochMillis,_tmpDoseConsumptionKey)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The same query as ledgerForMedication but as a Flow, so callers get the list again after any
     * insert into supply_ledger_entries, including inserts for other medications.
     */
    public override fun observeLedgerForMedication(medicationId: String): Flow<List<SupplyLedgerEntryEntity>> {
        val _sql: String =
            "SELECT * FROM supply_ledger_entries WHERE medicationId = ? ORDER BY recordedAtEpochMillis, id"
        // Table-level watching means this block re-runs on every ledger insert; the WHERE filter,
        // not the watcher, limits the rows to this medication.
        return createFlow(__db, false, arrayOf("supply_ledger_entries")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, medicationId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
                val _columnIndexOfMedicationId: Int =
                    getColumnIndexOrThrow(_stmt, "medicationId")
                val _columnIndexOfOccurrenceId: Int =
                    getColumnIndexOrThrow(_stmt, "occurrenceId")
                val _columnIndexOfTransactionType: Int =
                    getColumnIndexOrThrow(_stmt, "transactionType")
                val _columnIndexOfQuantityDeltaScaled: Int =
                    getColumnIndexOrThrow(_stmt, "quantityDeltaScaled")
                val _columnIndexOfRecordedAtEpochMillis: Int =
                    getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
                val _columnIndexOfDoseConsumptionKey: Int =
                    getColumnIndexOrThrow(_stmt, "doseConsumptionKey")
                val _result: MutableList<SupplyLedgerEntryEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SupplyLedgerEntryEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpProfileId: String
                    _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
                    val _tmpMedicationId: String
                    _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
                    val _tmpOccurrenceId: String?
                    if (_stmt.isNull(_columnIndexOfOccurrenceId)) {
                        _tmpOccurrenceId = null
                    } else {
                        _tmpOccurrenceId = _stmt.getText(_columnIndexOfOccurrenceId)
                    }
                    val _tmpTransactionType: String
                    _tmpTransactionType = _stmt.getText(_columnIndexOfTransactionType)
                    val _tmpQuantityDeltaScaled: Long
                    _tmpQuantityDeltaScaled = _stmt.getLong(_columnIndexOfQuantityDeltaScaled)
                    val _tmpRecordedAtEpochMillis: Long
                    _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
                    val _tmpDoseConsumptionKey: String?
                    if (_stmt.isNull(_columnIndexOfDoseConsumptionKey)) {
                        _tmpDoseConsumptionKey = null
                    } else {
                        _tmpDoseConsumptionKey = _stmt.getText(_columnIndexOfDoseConsumptionKey)
                    }
                    _item = SupplyLedgerEntryEntity(_tmpId,_tmpProfileId,_tmpMedicationId,_tmpOccurrenceId,_tmpTransactionType,_tmpQuantityDeltaScaled,_tmpRecordedAtEpochMillis,_tmpDoseConsumptionKey)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts ledger rows whose doseConsumptionKey equals the given string; the argument is
     * compared with that column, not with the occurrenceId column.
     */
    public override suspend fun consumptionCount(occurrenceId: String): Int {
        val _sql: String =
            "SELECT COUNT(*) FROM supply_ledger_entries WHERE doseConsumptionKey = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, occurrenceId)
                val _result: Int
                // COUNT(*) returns exactly one row even when nothing matches, so step normally
                // succeeds and yields 0; the else branch covers only a result with no row.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The count arrives as a long in column 0 and is narrowed to Int, which would
                    // wrap only above about 2.1 billion matching rows.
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
     * Room reads this list to learn which type converters the DAO depends on; it is empty because
     * every field maps directly to text, long or a 0/1 flag.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
