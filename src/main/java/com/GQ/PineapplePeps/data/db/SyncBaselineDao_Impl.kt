/*
 * Reads and writes SyncBaseline rows in the sync_baselines table through a RoomDatabase. Writes go
 * either through one insert adapter, which is built at construction and reused by upsert, or
 * through a prepared DELETE. Reads prepare a SELECT, find each column by name and turn rows into
 * SyncBaseline objects, undoing the same null and boolean conversions the adapter applies when
 * writing. Every prepared statement is closed in a finally block, so a failing query still
 * releases it. Reads run through performSuspending as read-only without a transaction, and writes
 * run as writable inside one.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.SyncBaseline
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SyncBaselineDao_Impl(
  __db: RoomDatabase,
) : SyncBaselineDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncBaseline: EntityInsertAdapter<SyncBaseline>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncBaseline = object : EntityInsertAdapter<SyncBaseline>() {
      // On a uniqueness conflict SQLite deletes the old row and inserts this one, so upsert
      // overwrites instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_baselines` (`key`,`lastSyncedModifiedMs`,`payloadJson`,`remoteExists`) VALUES (?,?,?,?)"

      // Indices 1 to 4 follow the column order in the INSERT above, so reordering either side
      // means changing the other.
      protected override fun bind(statement: SQLiteStatement, entity: SyncBaseline) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.lastSyncedModifiedMs)
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPayloadJson)
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and the reads decode it with
        // != 0.
        val _tmp: Int = if (entity.remoteExists) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  public override suspend fun upsert(baseline: SyncBaseline): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncBaseline.insert(_connection, baseline)
  }

  public override suspend fun getAll(): List<SyncBaseline> {
    val _sql: String = "SELECT * FROM sync_baselines"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name in the SELECT * result, so a missing column throws here
        // before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLastSyncedModifiedMs: Int = getColumnIndexOrThrow(_stmt,
            "lastSyncedModifiedMs")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRemoteExists: Int = getColumnIndexOrThrow(_stmt, "remoteExists")
        val _result: MutableList<SyncBaseline> = mutableListOf()
        // Each step moves to the next row, and an empty table returns an empty list.
        while (_stmt.step()) {
          val _item: SyncBaseline
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLastSyncedModifiedMs: Long
          _tmpLastSyncedModifiedMs = _stmt.getLong(_columnIndexOfLastSyncedModifiedMs)
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpRemoteExists: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemoteExists).toInt()
          // Any nonzero stored value, for example 2, reads back as true.
          _tmpRemoteExists = _tmp != 0
          _item = SyncBaseline(_tmpKey,_tmpLastSyncedModifiedMs,_tmpPayloadJson,_tmpRemoteExists)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(key: String): SyncBaseline? {
    val _sql: String = "SELECT * FROM sync_baselines WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLastSyncedModifiedMs: Int = getColumnIndexOrThrow(_stmt,
            "lastSyncedModifiedMs")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRemoteExists: Int = getColumnIndexOrThrow(_stmt, "remoteExists")
        val _result: SyncBaseline?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLastSyncedModifiedMs: Long
          _tmpLastSyncedModifiedMs = _stmt.getLong(_columnIndexOfLastSyncedModifiedMs)
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpRemoteExists: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemoteExists).toInt()
          _tmpRemoteExists = _tmp != 0
          _result = SyncBaseline(_tmpKey,_tmpLastSyncedModifiedMs,_tmpPayloadJson,_tmpRemoteExists)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(key: String): Unit {
    val _sql: String = "DELETE FROM sync_baselines WHERE `key` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // One step runs the delete, and a key with no row deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
