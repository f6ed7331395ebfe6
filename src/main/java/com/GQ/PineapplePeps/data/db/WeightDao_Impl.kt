/*
 * Implements WeightDao over weight_entries. Entries are upserted by id, and deleted by entity, by
 * id or all at once, all inside write transactions. Reads fetch one entry by id or observe a
 * newest-first list that is re-queried on every table change.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.WeightEntry
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class WeightDao_Impl(
  __db: RoomDatabase,
) : WeightDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWeightEntry: EntityInsertAdapter<WeightEntry>

  private val __deleteAdapterOfWeightEntry: EntityDeleteOrUpdateAdapter<WeightEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfWeightEntry = object : EntityInsertAdapter<WeightEntry>() {
      // INSERT OR REPLACE makes insert an upsert by id. Bind indices 1 to 5 follow this column
      // list.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `weight_entries` (`id`,`weightLbs`,`timestampMs`,`notes`,`lastModifiedMs`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntry) {
        statement.bindText(1, entity.id)
        // The weight is bound as a Double and read back with getDouble.
        statement.bindDouble(2, entity.weightLbs)
        statement.bindLong(3, entity.timestampMs)
        statement.bindText(4, entity.notes)
        statement.bindLong(5, entity.lastModifiedMs)
      }
    }
    this.__deleteAdapterOfWeightEntry = object : EntityDeleteOrUpdateAdapter<WeightEntry>() {
      protected override fun createQuery(): String = "DELETE FROM `weight_entries` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntry) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override suspend fun insert(entry: WeightEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeightEntry.insert(_connection, entry)
  }

  /**
   * All entries are written in one transaction, so a failure part way leaves none of them
   * inserted.
   */
  public override suspend fun insertAll(entries: List<WeightEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeightEntry.insert(_connection, entries)
  }

  /**
   * Only the entity's id is used to find the row to delete.
   */
  public override suspend fun delete(entry: WeightEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfWeightEntry.handle(_connection, entry)
  }

  public override fun getAll(): Flow<List<WeightEntry>> {
    // Entries are sorted by timestampMs, newest first. Ties have no defined order.
    val _sql: String = "SELECT * FROM weight_entries ORDER BY timestampMs DESC"
    return createFlow(__db, false, arrayOf("weight_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WeightEntry> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comGQPineapplePepsDataModelWeightEntry(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): WeightEntry? {
    val _sql: String = "SELECT * FROM weight_entries WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // A missing id gives null. Otherwise the first matching row is converted.
        if (_stmt.step()) __entityStatementConverter_comGQPineapplePepsDataModelWeightEntry(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This clears every row in one statement inside a write transaction, and observers of getAll
   * then receive an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM weight_entries").use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM weight_entries WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  /**
   * Each column is looked up by name per row and throws if absent.
   */
  private fun __entityStatementConverter_comGQPineapplePepsDataModelWeightEntry(statement: SQLiteStatement): WeightEntry = WeightEntry(
    statement.getText(getColumnIndexOrThrow(statement, "id")),
    statement.getDouble(getColumnIndexOrThrow(statement, "weightLbs")),
    statement.getLong(getColumnIndexOrThrow(statement, "timestampMs")),
    statement.getText(getColumnIndexOrThrow(statement, "notes")),
    statement.getLong(getColumnIndexOrThrow(statement, "lastModifiedMs")),
  )

  public companion object {
    // The list is empty because every field is stored as plain TEXT, REAL or INTEGER.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
