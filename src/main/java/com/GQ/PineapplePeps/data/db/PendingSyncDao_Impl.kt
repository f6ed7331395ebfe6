/*
 * Keeps a queue of pending sync writes plus a single settings row. Writes upsert whole rows, and
 * reads return the queue oldest generation first. deleteGeneration removes an entry only while its
 * generation still matches, so a newer write queued under the same key survives. Settings live at
 * id 'main' and can be read once or observed, and the queue size is observed as a count flow.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PendingSyncDao_Impl(
  __db: RoomDatabase,
) : PendingSyncDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingSyncWrite: EntityInsertAdapter<PendingSyncWrite>

  private val __insertAdapterOfTrackerSettingsRecord: EntityInsertAdapter<TrackerSettingsRecord>
  init {
    this.__db = __db
    // As in SyncBaselineDao_Impl, the upserts replace the whole row keyed by its primary key.
    this.__insertAdapterOfPendingSyncWrite = object : EntityInsertAdapter<PendingSyncWrite>() {
      // Bind indices 1 to 8 follow this column order. Columns 4 and 6 to 8 are nullable.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_sync_writes` (`key`,`collectionName`,`recordId`,`payloadJson`,`generation`,`expectedModifiedMs`,`expectedJson`,`expectedExists`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingSyncWrite) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.collectionName)
        statement.bindText(3, entity.recordId)
        // Null values get an explicit bindNull, because bindText and bindLong take non-null
        // values.
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPayloadJson)
        }
        statement.bindLong(5, entity.generation)
        val _tmpExpectedModifiedMs: Long? = entity.expectedModifiedMs
        if (_tmpExpectedModifiedMs == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpExpectedModifiedMs)
        }
        val _tmpExpectedJson: String? = entity.expectedJson
        if (_tmpExpectedJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpExpectedJson)
        }
        val _tmpExpectedExists: Boolean? = entity.expectedExists
        if (_tmpExpectedExists == null) {
          statement.bindNull(8)
        } else {
          // The Boolean is stored as 1 or 0. Null stays NULL, so three states survive the round
          // trip: unknown, false and true.
          statement.bindLong(8, if (_tmpExpectedExists) 1L else 0L)
        }
      }
    }
    this.__insertAdapterOfTrackerSettingsRecord = object : EntityInsertAdapter<TrackerSettingsRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tracker_settings` (`id`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackerSettingsRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
      }
    }
  }

  /**
   * An upsert under an existing key overwrites its payload and generation, so the queue holds only
   * the latest write per key.
   */
  public override suspend fun upsert(write: PendingSyncWrite): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSyncWrite.insert(_connection, write)
  }

  public override suspend fun saveSettings(record: TrackerSettingsRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackerSettingsRecord.insert(_connection, record)
  }

  public override suspend fun get(key: String): PendingSyncWrite? {
    // The column name is quoted because KEY is an SQLite keyword.
    val _sql: String = "SELECT * FROM pending_sync_writes WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        if (_stmt.step()) __entityStatementConverter_comGQPineapplePepsDataModelPendingSyncWrite(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<PendingSyncWrite> {
    // Entries come back oldest generation first. Entries with equal generations have no defined
    // order.
    val _sql: String = "SELECT * FROM pending_sync_writes ORDER BY generation ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PendingSyncWrite> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comGQPineapplePepsDataModelPendingSyncWrite(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suppose key k is sent at generation 3 while an upsert moves k to generation 4.
   * deleteGeneration(k, 3) then matches no row, and generation 4 stays queued.
   */
  public override suspend fun deleteGeneration(key: String, generation: Long): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM pending_sync_writes WHERE `key` = ? AND generation = ?").use { _stmt ->
      _stmt.bindText(1, key)
      _stmt.bindLong(2, generation)
      _stmt.step()
    }
  }

  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_sync_writes"
    // The count is recomputed after every change to pending_sync_writes.
    return createFlow(__db, false, arrayOf("pending_sync_writes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always returns one row, in column 0.
        _stmt.step()
        // The count is read by column position, not by name.
        _stmt.getLong(0).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun settings(): TrackerSettingsRecord? {
    // Only the row with id 'main' is read, so a settings record saved under any other id is never
    // returned here.
    val _sql: String = "SELECT * FROM tracker_settings WHERE id = 'main'"
    return performSuspending(__db, true, false) { _connection ->
      __readSettings(_connection.prepare(_sql))
    }
  }

  public override fun observeSettings(): Flow<TrackerSettingsRecord?> {
    val _sql: String = "SELECT * FROM tracker_settings WHERE id = 'main'"
    // The flow emits null until a 'main' row exists, and then emits again on each change to
    // tracker_settings.
    return createFlow(__db, false, arrayOf("tracker_settings")) { _connection ->
      __readSettings(_connection.prepare(_sql))
    }
  }

  /**
   * This function takes ownership of the statement and always closes it. Only the first row is
   * read.
   */
  private fun __readSettings(_stmt: SQLiteStatement): TrackerSettingsRecord? {
    try {
      return if (_stmt.step()) {
        TrackerSettingsRecord(
          _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "json")),
        )
      } else {
        null
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each nullable column's index is fetched once, so isNull and the getter use the same index.
   */
  private fun __entityStatementConverter_comGQPineapplePepsDataModelPendingSyncWrite(statement: SQLiteStatement): PendingSyncWrite {
    val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(statement, "payloadJson")
    val _columnIndexOfExpectedModifiedMs: Int = getColumnIndexOrThrow(statement, "expectedModifiedMs")
    val _columnIndexOfExpectedJson: Int = getColumnIndexOrThrow(statement, "expectedJson")
    val _columnIndexOfExpectedExists: Int = getColumnIndexOrThrow(statement, "expectedExists")
    return PendingSyncWrite(
      statement.getText(getColumnIndexOrThrow(statement, "key")),
      statement.getText(getColumnIndexOrThrow(statement, "collectionName")),
      statement.getText(getColumnIndexOrThrow(statement, "recordId")),
      if (statement.isNull(_columnIndexOfPayloadJson)) null else statement.getText(_columnIndexOfPayloadJson),
      statement.getLong(getColumnIndexOrThrow(statement, "generation")),
      if (statement.isNull(_columnIndexOfExpectedModifiedMs)) null else statement.getLong(_columnIndexOfExpectedModifiedMs),
      if (statement.isNull(_columnIndexOfExpectedJson)) null else statement.getText(_columnIndexOfExpectedJson),
      if (statement.isNull(_columnIndexOfExpectedExists)) null else statement.getLong(_columnIndexOfExpectedExists).toInt() != 0,
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
