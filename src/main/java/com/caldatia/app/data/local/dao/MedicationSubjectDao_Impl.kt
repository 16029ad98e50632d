package com.caldatia.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.caldatia.app.data.local.entity.MedicationSubjectEntity

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MedicationSubjectDao_Impl(
  __db: RoomDatabase,
) : MedicationSubjectDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMedicationSubjectEntity: EntityInsertAdapter<MedicationSubjectEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMedicationSubjectEntity = object :
        EntityInsertAdapter<MedicationSubjectEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `medication_subjects` (`id`,`ownerUid`,`displayName`,`relationship`,`isPrimary`,`isActive`,`createdAtEpochMillis`,`archivedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MedicationSubjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerUid)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.relationship)
        val _tmp: Int = if (entity.isPrimary) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindLong(7, entity.createdAtEpochMillis)
        val _tmpArchivedAtEpochMillis: Long? = entity.archivedAtEpochMillis
        if (_tmpArchivedAtEpochMillis == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpArchivedAtEpochMillis)
        }
      }
    }
  }

  public override suspend fun insert(subject: MedicationSubjectEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMedicationSubjectEntity.insert(_connection, subject)
  }

  public override fun observeForOwner(ownerUid: String): Flow<List<MedicationSubjectEntity>> {
    val _sql: String =
        "SELECT * FROM medication_subjects WHERE ownerUid = ? ORDER BY isPrimary DESC, displayName COLLATE NOCASE, id"
    return createFlow(__db, false, arrayOf("medication_subjects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerUid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "ownerUid")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRelationship: Int = getColumnIndexOrThrow(_stmt, "relationship")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfArchivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "archivedAtEpochMillis")
        val _result: MutableList<MedicationSubjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationSubjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUid: String
          _tmpOwnerUid = _stmt.getText(_columnIndexOfOwnerUid)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRelationship: String
          _tmpRelationship = _stmt.getText(_columnIndexOfRelationship)
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpArchivedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAtEpochMillis)) {
            _tmpArchivedAtEpochMillis = null
          } else {
            _tmpArchivedAtEpochMillis = _stmt.getLong(_columnIndexOfArchivedAtEpochMillis)
          }
          _item =
              MedicationSubjectEntity(_tmpId,_tmpOwnerUid,_tmpDisplayName,_tmpRelationship,_tmpIsPrimary,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpArchivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun subjectsForOwner(ownerUid: String): List<MedicationSubjectEntity> {
    val _sql: String =
        "SELECT * FROM medication_subjects WHERE ownerUid = ? ORDER BY isPrimary DESC, displayName COLLATE NOCASE, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerUid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "ownerUid")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRelationship: Int = getColumnIndexOrThrow(_stmt, "relationship")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfArchivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "archivedAtEpochMillis")
        val _result: MutableList<MedicationSubjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationSubjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUid: String
          _tmpOwnerUid = _stmt.getText(_columnIndexOfOwnerUid)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRelationship: String
          _tmpRelationship = _stmt.getText(_columnIndexOfRelationship)
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpArchivedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAtEpochMillis)) {
            _tmpArchivedAtEpochMillis = null
          } else {
            _tmpArchivedAtEpochMillis = _stmt.getLong(_columnIndexOfArchivedAtEpochMillis)
          }
          _item =
              MedicationSubjectEntity(_tmpId,_tmpOwnerUid,_tmpDisplayName,_tmpRelationship,_tmpIsPrimary,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpArchivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForOwner(id: String, ownerUid: String): MedicationSubjectEntity? {
    val _sql: String =
        "SELECT * FROM medication_subjects WHERE id = ? AND ownerUid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerUid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "ownerUid")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRelationship: Int = getColumnIndexOrThrow(_stmt, "relationship")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfArchivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "archivedAtEpochMillis")
        val _result: MedicationSubjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUid: String
          _tmpOwnerUid = _stmt.getText(_columnIndexOfOwnerUid)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRelationship: String
          _tmpRelationship = _stmt.getText(_columnIndexOfRelationship)
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpArchivedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAtEpochMillis)) {
            _tmpArchivedAtEpochMillis = null
          } else {
            _tmpArchivedAtEpochMillis = _stmt.getLong(_columnIndexOfArchivedAtEpochMillis)
          }
          _result =
              MedicationSubjectEntity(_tmpId,_tmpOwnerUid,_tmpDisplayName,_tmpRelationship,_tmpIsPrimary,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpArchivedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renamePrimary(
    id: String,
    ownerUid: String,
    displayName: String,
  ): Int {
    val _sql: String =
        "UPDATE medication_subjects SET displayName = ? WHERE id = ? AND ownerUid = ? AND isPrimary = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, ownerUid)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun archive(
    id: String,
    ownerUid: String,
    archivedAt: Long,
  ): Int {
    val _sql: String =
        "UPDATE medication_subjects SET isActive = 0, archivedAtEpochMillis = ? WHERE id = ? AND ownerUid = ? AND isPrimary = 0 AND isActive = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, archivedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, ownerUid)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
