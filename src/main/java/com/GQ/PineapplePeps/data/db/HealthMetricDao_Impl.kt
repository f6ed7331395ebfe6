/*
 * Implements HealthMetricDao on Room's SQLite connection API for the health_metric_entries table.
 * All writes in upsertAll go through one insert adapter. Its INSERT OR REPLACE statement binds the
 * seventeen columns of a HealthMetricEntry in a fixed order, so a row that clashes with an
 * existing key replaces it instead of failing. getSourcePackagesForCategory runs once inside
 * performSuspending, while getAll goes through createFlow, which runs the query again whenever a
 * write invalidates the table. Each method prepares its own statement and closes it before
 * returning, through finally or use. The deletes remove rows by Health Connect id, by a set of
 * source packages, by record type within a start-time window, or empty the whole table.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.GQ.PineapplePeps.data.model.HealthMetricEntry

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
internal class HealthMetricDao_Impl(
  __db: RoomDatabase,
) : HealthMetricDao {
  /**
   * Database handle shared by every method. Each query gets its connection through
   * performSuspending or createFlow on this handle.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsertAll. It pairs the insert SQL with the code that binds
   * one entity to it.
   */
  private val __insertAdapterOfHealthMetricEntry: EntityInsertAdapter<HealthMetricEntry>
  init {
    this.__db = __db
    // Bind indexes 1 to 17 must match the column list in createQuery position for position. Adding
    // or reordering a column means changing both, or values land in the wrong columns.
    this.__insertAdapterOfHealthMetricEntry = object : EntityInsertAdapter<HealthMetricEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `health_metric_entries` (`id`,`category`,`recordType`,`healthConnectId`,`startTimeMs`,`endTimeMs`,`value`,`unit`,`detailsJson`,`sourcePackage`,`sourceName`,`deviceType`,`deviceManufacturer`,`deviceModel`,`recordingMethod`,`sourceLastModifiedMs`,`importedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields get an explicit bindNull, so a null endTimeMs, value, unit, deviceType,
      // deviceManufacturer or deviceModel is stored as SQL NULL and getAll reads it back as null.
      protected override fun bind(statement: SQLiteStatement, entity: HealthMetricEntry) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.recordType)
        statement.bindText(4, entity.healthConnectId)
        statement.bindLong(5, entity.startTimeMs)
        val _tmpEndTimeMs: Long? = entity.endTimeMs
        if (_tmpEndTimeMs == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndTimeMs)
        }
        val _tmpValue: Double? = entity.value
        if (_tmpValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpValue)
        }
        val _tmpUnit: String? = entity.unit
        if (_tmpUnit == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpUnit)
        }
        statement.bindText(9, entity.detailsJson)
        statement.bindText(10, entity.sourcePackage)
        statement.bindText(11, entity.sourceName)
        val _tmpDeviceType: Int? = entity.deviceType
        if (_tmpDeviceType == null) {
          statement.bindNull(12)
        } else {
          // deviceType is an Int stored as a 64-bit integer. getAll turns it back with
          // getLong().toInt().
          statement.bindLong(12, _tmpDeviceType.toLong())
        }
        val _tmpDeviceManufacturer: String? = entity.deviceManufacturer
        if (_tmpDeviceManufacturer == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpDeviceManufacturer)
        }
        val _tmpDeviceModel: String? = entity.deviceModel
        if (_tmpDeviceModel == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpDeviceModel)
        }
        // recordingMethod is non-null, so it is always bound as a long without a null branch.
        statement.bindLong(15, entity.recordingMethod.toLong())
        statement.bindLong(16, entity.sourceLastModifiedMs)
        statement.bindLong(17, entity.importedAtMs)
      }
    }
  }

  /**
   * The flags mean a write that runs inside a transaction, so the whole list is inserted
   * atomically and a failure partway rolls back the earlier rows. An empty list writes nothing.
   */
  public override suspend fun upsertAll(entries: List<HealthMetricEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHealthMetricEntry.insert(_connection, entries)
  }

  public override fun getAll(): Flow<List<HealthMetricEntry>> {
    // Rows come back newest start time first. Rows with equal startTimeMs have no defined order.
    val _sql: String = "SELECT * FROM health_metric_entries ORDER BY startTimeMs DESC"
    // Passing the table name makes the Flow emit a fresh list after any write to
    // health_metric_entries, including the deletes below. The false flag means the query runs
    // outside a transaction.
    return createFlow(__db, false, arrayOf("health_metric_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name on each run, so the code does not depend on the
        // column order of SELECT *. A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRecordType: Int = getColumnIndexOrThrow(_stmt, "recordType")
        val _columnIndexOfHealthConnectId: Int = getColumnIndexOrThrow(_stmt, "healthConnectId")
        val _columnIndexOfStartTimeMs: Int = getColumnIndexOrThrow(_stmt, "startTimeMs")
        val _columnIndexOfEndTimeMs: Int = getColumnIndexOrThrow(_stmt, "endTimeMs")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "deviceType")
        val _columnIndexOfDeviceManufacturer: Int = getColumnIndexOrThrow(_stmt, "deviceManufacturer")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfRecordingMethod: Int = getColumnIndexOrThrow(_stmt, "recordingMethod")
        val _columnIndexOfSourceLastModifiedMs: Int = getColumnIndexOrThrow(_stmt, "sourceLastModifiedMs")
        val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
        val _result: MutableList<HealthMetricEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: HealthMetricEntry
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpRecordType: String
          _tmpRecordType = _stmt.getText(_columnIndexOfRecordType)
          val _tmpHealthConnectId: String
          _tmpHealthConnectId = _stmt.getText(_columnIndexOfHealthConnectId)
          val _tmpStartTimeMs: Long
          _tmpStartTimeMs = _stmt.getLong(_columnIndexOfStartTimeMs)
          val _tmpEndTimeMs: Long?
          if (_stmt.isNull(_columnIndexOfEndTimeMs)) {
            _tmpEndTimeMs = null
          } else {
            _tmpEndTimeMs = _stmt.getLong(_columnIndexOfEndTimeMs)
          }
          val _tmpValue: Double?
          if (_stmt.isNull(_columnIndexOfValue)) {
            _tmpValue = null
          } else {
            _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          }
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpDetailsJson: String
          _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          val _tmpSourcePackage: String
          _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpDeviceType: Int?
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _tmpDeviceType = null
          } else {
            _tmpDeviceType = _stmt.getLong(_columnIndexOfDeviceType).toInt()
          }
          val _tmpDeviceManufacturer: String?
          if (_stmt.isNull(_columnIndexOfDeviceManufacturer)) {
            _tmpDeviceManufacturer = null
          } else {
            _tmpDeviceManufacturer = _stmt.getText(_columnIndexOfDeviceManufacturer)
          }
          val _tmpDeviceModel: String?
          if (_stmt.isNull(_columnIndexOfDeviceModel)) {
            _tmpDeviceModel = null
          } else {
            _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          }
          val _tmpRecordingMethod: Int
          _tmpRecordingMethod = _stmt.getLong(_columnIndexOfRecordingMethod).toInt()
          val _tmpSourceLastModifiedMs: Long
          _tmpSourceLastModifiedMs = _stmt.getLong(_columnIndexOfSourceLastModifiedMs)
          val _tmpImportedAtMs: Long
          _tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
          // Arguments are positional. Their order must follow HealthMetricEntry's constructor, or
          // same-typed fields such as the String ones would be swapped silently.
          _item =
              HealthMetricEntry(_tmpId,_tmpCategory,_tmpRecordType,_tmpHealthConnectId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpValue,_tmpUnit,_tmpDetailsJson,_tmpSourcePackage,_tmpSourceName,_tmpDeviceType,_tmpDeviceManufacturer,_tmpDeviceModel,_tmpRecordingMethod,_tmpSourceLastModifiedMs,_tmpImportedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSourcePackagesForCategory(category: String): List<String> {
    val _sql: String = "SELECT DISTINCT sourcePackage FROM health_metric_entries WHERE category = ?"
    // Read-only and not transactional. DISTINCT collapses repeated packages, so a category with 40
    // rows from 2 apps yields 2 strings. No match yields an empty list, and there is no ORDER BY,
    // so the order is unspecified.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only sourcePackage, so it is always column 0.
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
   * Removes every row with that healthConnectId. If no row matches, nothing changes.
   */
  public override suspend fun deleteByHealthConnectId(healthConnectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM health_metric_entries WHERE healthConnectId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, healthConnectId)
      _stmt.step()
    }
  }

  public override suspend fun deleteBySourcePackages(packageNames: Set<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM health_metric_entries WHERE sourcePackage IN (")
    val _inputSize: Int = packageNames.size
    // One placeholder is added per package, and the loop below binds them from index 1 upward in
    // the set's iteration order. For example, two names give "IN (?,?)" bound at 1 and 2.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in packageNames) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * The window is half-open and tests only startTimeMs: startMs is inclusive and endMs exclusive.
   * Ranges [0,1000) and [1000,2000) therefore never both delete the row that starts at 1000.
   */
  public override suspend fun deleteSnapshotRange(
    recordType: String,
    startMs: Long,
    endMs: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM health_metric_entries WHERE recordType = ? AND startTimeMs >= ? AND startTimeMs < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, recordType)
      _argIndex = 2
      _stmt.bindLong(_argIndex, startMs)
      _argIndex = 3
      _stmt.bindLong(_argIndex, endMs)
      _stmt.step()
    }
  }

  /**
   * Empties the table. Any getAll collector then receives an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM health_metric_entries"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Reports an empty converter list, since every column binds directly as text, integer or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
