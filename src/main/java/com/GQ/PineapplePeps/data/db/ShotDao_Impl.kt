/*
 * Implements ShotDao over the shots table. Observed lists go through __observe, which binds at
 * most one text argument and runs again on every change to shots. Single-statement deletes go
 * through __execute in a write transaction with the same optional argument. Rows are upserted by
 * id and mapped back by column name.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.Shot
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ShotDao_Impl(
  __db: RoomDatabase,
) : ShotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfShot: EntityInsertAdapter<Shot>

  private val __deleteAdapterOfShot: EntityDeleteOrUpdateAdapter<Shot>
  init {
    this.__db = __db
    this.__insertAdapterOfShot = object : EntityInsertAdapter<Shot>() {
      // The upsert replaces any row with the same id. Bind indices 1 to 9 follow this column list.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shots` (`id`,`peptideId`,`dose`,`unit`,`timestampMs`,`site`,`sideEffects`,`notes`,`lastModifiedMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Shot) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peptideId)
        statement.bindDouble(3, entity.dose)
        statement.bindText(4, entity.unit)
        statement.bindLong(5, entity.timestampMs)
        statement.bindText(6, entity.site)
        statement.bindText(7, entity.sideEffects)
        statement.bindText(8, entity.notes)
        statement.bindLong(9, entity.lastModifiedMs)
      }
    }
    this.__deleteAdapterOfShot = object : EntityDeleteOrUpdateAdapter<Shot>() {
      protected override fun createQuery(): String = "DELETE FROM `shots` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Shot) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override suspend fun insert(shot: Shot): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShot.insert(_connection, shot)
  }

  /**
   * The whole list is written in one transaction.
   */
  public override suspend fun insertAll(shots: List<Shot>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShot.insert(_connection, shots)
  }

  public override suspend fun delete(shot: Shot): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfShot.handle(_connection, shot)
  }

  /**
   * Shots are listed newest first by timestampMs. Shots with equal timestamps have no defined
   * order.
   */
  public override fun getAll(): Flow<List<Shot>> = __observe("SELECT * FROM shots ORDER BY timestampMs DESC", null)

  /**
   * There is no ORDER BY here, so callers that need chronological order must sort.
   */
  public override fun getForPeptide(peptideId: String): Flow<List<Shot>> = __observe("SELECT * FROM shots WHERE peptideId = ?", peptideId)

  public override suspend fun getById(id: String): Shot? {
    // Only the first row is read, and a missing id gives null.
    val _sql: String = "SELECT * FROM shots WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) __entityStatementConverter_comGQPineapplePepsDataModelShot(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = __execute("DELETE FROM shots WHERE id = ?", id)

  /**
   * One statement removes every shot with this peptideId. No matching rows is a no-op.
   */
  public override suspend fun deleteForPeptide(peptideId: String): Unit = __execute("DELETE FROM shots WHERE peptideId = ?", peptideId)

  /**
   * The null argument skips binding, because this statement has no placeholder.
   */
  public override suspend fun deleteAll(): Unit = __execute("DELETE FROM shots", null)

  /**
   * Re-runs the query each time the shots table is invalidated. A null arg means no parameter.
   */
  private fun __observe(_sql: String, arg: String?): Flow<List<Shot>> = createFlow(__db, false, arrayOf("shots")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (arg != null) _stmt.bindText(1, arg)
      val _result: MutableList<Shot> = mutableListOf()
      while (_stmt.step()) {
        _result.add(__entityStatementConverter_comGQPineapplePepsDataModelShot(_stmt))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The statement is prepared, an argument is bound if one is given, and it is stepped once. use
   * closes the statement even if binding or stepping throws.
   */
  private suspend fun __execute(_sql: String, arg: String?): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      if (arg != null) _stmt.bindText(1, arg)
      _stmt.step()
    }
  }

  /**
   * Columns are found by name, and a missing column throws.
   */
  private fun __entityStatementConverter_comGQPineapplePepsDataModelShot(statement: SQLiteStatement): Shot = Shot(
    statement.getText(getColumnIndexOrThrow(statement, "id")),
    statement.getText(getColumnIndexOrThrow(statement, "peptideId")),
    statement.getDouble(getColumnIndexOrThrow(statement, "dose")),
    statement.getText(getColumnIndexOrThrow(statement, "unit")),
    statement.getLong(getColumnIndexOrThrow(statement, "timestampMs")),
    statement.getText(getColumnIndexOrThrow(statement, "site")),
    statement.getText(getColumnIndexOrThrow(statement, "sideEffects")),
    statement.getText(getColumnIndexOrThrow(statement, "notes")),
    statement.getLong(getColumnIndexOrThrow(statement, "lastModifiedMs")),
  )

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
