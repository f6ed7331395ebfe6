/*
 * Implements DailyLogDao against the daily_logs table through SQLiteStatement. Writes run in
 * performSuspending write transactions and single-row reads use read-only connections. List reads
 * go through createFlow tied to daily_logs, so they emit again after any write to that table. One
 * converter maps a result row back to DailyLog by column name.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.DailyLog
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DailyLogDao_Impl(
  __db: RoomDatabase,
) : DailyLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDailyLog: EntityInsertAdapter<DailyLog>

  private val __deleteAdapterOfDailyLog: EntityDeleteOrUpdateAdapter<DailyLog>
  init {
    this.__db = __db
    this.__insertAdapterOfDailyLog = object : EntityInsertAdapter<DailyLog>() {
      // INSERT OR REPLACE deletes any row with a clashing key before inserting, so insert acts as
      // an upsert. Bind indices 1 to 7 follow this column list.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `daily_logs` (`id`,`date`,`waterOz`,`proteinG`,`caloriesKcal`,`notes`,`lastModifiedMs`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyLog) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.date)
        statement.bindDouble(3, entity.waterOz)
        statement.bindDouble(4, entity.proteinG)
        // The Int calorie count is widened to a Long for SQLite and narrowed back with toInt in
        // the converter.
        statement.bindLong(5, entity.caloriesKcal.toLong())
        statement.bindText(6, entity.notes)
        statement.bindLong(7, entity.lastModifiedMs)
      }
    }
    this.__deleteAdapterOfDailyLog = object : EntityDeleteOrUpdateAdapter<DailyLog>() {
      protected override fun createQuery(): String = "DELETE FROM `daily_logs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyLog) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * The arguments mean not read-only and inside a transaction. insertAll likewise writes its whole
   * list in one transaction.
   */
  public override suspend fun insert(log: DailyLog): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyLog.insert(_connection, log)
  }

  public override suspend fun insertAll(logs: List<DailyLog>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyLog.insert(_connection, logs)
  }

  /**
   * Only the id is bound, so the other fields of log are ignored. A missing row deletes nothing.
   */
  public override suspend fun delete(log: DailyLog): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfDailyLog.handle(_connection, log)
  }

  /**
   * date is sorted as text. This is chronological only if every date string uses a fixed-width
   * year-month-day form.
   */
  public override fun getAll(): Flow<List<DailyLog>> = __observe("SELECT * FROM daily_logs ORDER BY date ASC", null)

  /**
   * Because the key is id rather than date, several rows can share one date and all of them are
   * emitted.
   */
  public override fun getForDate(date: String): Flow<List<DailyLog>> = __observe("SELECT * FROM daily_logs WHERE date = ? ORDER BY date ASC", date)

  public override suspend fun getById(id: String): DailyLog? {
    val _sql: String = "SELECT * FROM daily_logs WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // If step returns false there was no row, and the method returns null.
        if (_stmt.step()) __entityStatementConverter_comGQPineapplePepsDataModelDailyLog(_stmt) else null
      } finally {
        // The finally block closes the statement even when the converter throws on a missing
        // column.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM daily_logs WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM daily_logs").use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Re-runs the query each time the daily_logs table is invalidated. A null arg means no
   * parameter.
   */
  private fun __observe(_sql: String, arg: String?): Flow<List<DailyLog>> = createFlow(__db, false, arrayOf("daily_logs")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The argument is bound to parameter 1 only when it is present.
      if (arg != null) _stmt.bindText(1, arg)
      val _result: MutableList<DailyLog> = mutableListOf()
      while (_stmt.step()) {
        _result.add(__entityStatementConverter_comGQPineapplePepsDataModelDailyLog(_stmt))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each column index is looked up by name for every row. A renamed or missing column throws
   * instead of misreading data.
   */
  private fun __entityStatementConverter_comGQPineapplePepsDataModelDailyLog(statement: SQLiteStatement): DailyLog = DailyLog(
    statement.getText(getColumnIndexOrThrow(statement, "id")),
    statement.getText(getColumnIndexOrThrow(statement, "date")),
    statement.getDouble(getColumnIndexOrThrow(statement, "waterOz")),
    statement.getDouble(getColumnIndexOrThrow(statement, "proteinG")),
    statement.getLong(getColumnIndexOrThrow(statement, "caloriesKcal")).toInt(),
    statement.getText(getColumnIndexOrThrow(statement, "notes")),
    statement.getLong(getColumnIndexOrThrow(statement, "lastModifiedMs")),
  )

  public companion object {
    // The list is empty because every field maps directly to TEXT, REAL or INTEGER without a type
    // converter.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
