package com.caldatia.app.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.MedicationEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MedicationDao_Impl(
  __db: RoomDatabase,
) : MedicationDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfMedicationEntity: EntityUpsertAdapter<MedicationEntity>
  init {
    this.__db = __db
    // Upsert tries the plain INSERT first and runs the UPDATE when the id already exists. An
    // INSERT OR REPLACE would delete the old row first, and with foreign keys on that delete
    // cascades to the medication's schedules, supply and ledger rows.
    this.__upsertAdapterOfMedicationEntity = EntityUpsertAdapter<MedicationEntity>(
        object : EntityInsertAdapter<MedicationEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `medications` (`id`,`profileId`,`name`,`dosage`,`instructions`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`subjectId`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MedicationEntity) {
        bindMedication(statement, entity)
      }
    },
        object : EntityDeleteOrUpdateAdapter<MedicationEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `medications` SET `id` = ?,`profileId` = ?,`name` = ?,`dosage` = ?,`instructions` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`subjectId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MedicationEntity) {
        bindMedication(statement, entity)
        statement.bindText(10, entity.id)
      }
    })
  }

  public override suspend fun upsert(medication: MedicationEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMedicationEntity.upsert(_connection, medication)
  }

  public override fun observeForProfile(profileId: String): Flow<List<MedicationEntity>> {
    val _sql: String =
        "SELECT * FROM medications WHERE profileId = ? ORDER BY isActive DESC, name COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        readMedications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun medicationsForProfile(profileId: String): List<MedicationEntity> {
    val _sql: String =
        "SELECT * FROM medications WHERE profileId = ? ORDER BY isActive DESC, name COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        readMedications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeById(id: String): Flow<MedicationEntity?> {
    val _sql: String = "SELECT * FROM medications WHERE id = ?"
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        readMedications(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): MedicationEntity? {
    val _sql: String = "SELECT * FROM medications WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        readMedications(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeForSubject(profileId: String, subjectId: String):
      List<MedicationEntity> {
    val _sql: String =
        "SELECT * FROM medications WHERE profileId = ? AND subjectId = ? AND isActive = 1 ORDER BY name COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        _argIndex = 2
        _stmt.bindText(_argIndex, subjectId)
        readMedications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActive(profileId: String): Flow<List<MedicationEntity>> {
    val _sql: String =
        "SELECT * FROM medications WHERE profileId = ? AND isActive = 1 ORDER BY name COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        readMedications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countActive(profileId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM medications WHERE profileId = ? AND isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun reassignProfile(fromId: String, toId: String): Int {
    val _sql: String = "UPDATE medications SET profileId = ? WHERE profileId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assignMissingSubject(profileId: String, subjectId: String): Int {
    val _sql: String =
        "UPDATE medications SET subjectId = ? WHERE profileId = ? AND subjectId IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subjectId)
        _argIndex = 2
        _stmt.bindText(_argIndex, profileId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds positions 1 to 9 in the column order of the INSERT and the UPDATE's SET clause.
   */
  private fun bindMedication(statement: SQLiteStatement, entity: MedicationEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.profileId)
    statement.bindText(3, entity.name)
    val _tmpDosage: String? = entity.dosage
    if (_tmpDosage == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpDosage)
    }
    val _tmpInstructions: String? = entity.instructions
    if (_tmpInstructions == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpInstructions)
    }
    val _tmp: Int = if (entity.isActive) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindLong(7, entity.createdAtEpochMillis)
    statement.bindLong(8, entity.updatedAtEpochMillis)
    val _tmpSubjectId: String? = entity.subjectId
    if (_tmpSubjectId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpSubjectId)
    }
  }

  private fun readMedications(_stmt: SQLiteStatement): List<MedicationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
    val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
    val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
    val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "createdAtEpochMillis")
    val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
        "updatedAtEpochMillis")
    val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
    val _result: MutableList<MedicationEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpId: String = _stmt.getText(_columnIndexOfId)
      val _tmpProfileId: String = _stmt.getText(_columnIndexOfProfileId)
      val _tmpName: String = _stmt.getText(_columnIndexOfName)
      val _tmpDosage: String? = if (_stmt.isNull(_columnIndexOfDosage)) null else
          _stmt.getText(_columnIndexOfDosage)
      val _tmpInstructions: String? = if (_stmt.isNull(_columnIndexOfInstructions)) null else
          _stmt.getText(_columnIndexOfInstructions)
      val _tmpIsActive: Boolean = _stmt.getLong(_columnIndexOfIsActive).toInt() != 0
      val _tmpCreatedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
      val _tmpUpdatedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
      val _tmpSubjectId: String? = if (_stmt.isNull(_columnIndexOfSubjectId)) null else
          _stmt.getText(_columnIndexOfSubjectId)
      _result.add(MedicationEntity(_tmpId,_tmpProfileId,_tmpName,_tmpDosage,_tmpInstructions,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpSubjectId))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
