/*
 * Implements PeptideDao over the peptides table: upserts, updates, deletes and reads. Insert and
 * update share __bindPeptide for the ten value columns in table order. The update adapter then
 * binds the id a second time as parameter 11 for its WHERE clause. All writes run in write
 * transactions, the full list is observed as a flow, and getById reads once.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.GQ.PineapplePeps.data.model.Peptide
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PeptideDao_Impl(
  __db: RoomDatabase,
) : PeptideDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPeptide: EntityInsertAdapter<Peptide>

  private val __deleteAdapterOfPeptide: EntityDeleteOrUpdateAdapter<Peptide>

  private val __updateAdapterOfPeptide: EntityDeleteOrUpdateAdapter<Peptide>
  init {
    this.__db = __db
    this.__insertAdapterOfPeptide = object : EntityInsertAdapter<Peptide>() {
      // INSERT OR REPLACE turns insert into an upsert keyed by id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `peptides` (`id`,`name`,`defaultDose`,`unit`,`frequency`,`halfLifeHours`,`tmaxHours`,`colorHex`,`isBuiltIn`,`lastModifiedMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Peptide) {
        __bindPeptide(statement, entity)
      }
    }
    this.__deleteAdapterOfPeptide = object : EntityDeleteOrUpdateAdapter<Peptide>() {
      protected override fun createQuery(): String = "DELETE FROM `peptides` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Peptide) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfPeptide = object : EntityDeleteOrUpdateAdapter<Peptide>() {
      // The SET id value and the WHERE id both come from entity.id, so an update never changes a
      // peptide's id. OR ABORT fails the statement if the new values break a constraint.
      protected override fun createQuery(): String = "UPDATE OR ABORT `peptides` SET `id` = ?,`name` = ?,`defaultDose` = ?,`unit` = ?,`frequency` = ?,`halfLifeHours` = ?,`tmaxHours` = ?,`colorHex` = ?,`isBuiltIn` = ?,`lastModifiedMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Peptide) {
        __bindPeptide(statement, entity)
        // Parameter 11 is the WHERE id, placed after the ten values that __bindPeptide binds.
        statement.bindText(11, entity.id)
      }
    }
  }

  public override suspend fun insert(peptide: Peptide): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPeptide.insert(_connection, peptide)
  }

  /**
   * The whole list is written in one transaction.
   */
  public override suspend fun insertAll(peptides: List<Peptide>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPeptide.insert(_connection, peptides)
  }

  /**
   * When no row has this id, update changes nothing, whereas insert would add the row.
   */
  public override suspend fun update(peptide: Peptide): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPeptide.handle(_connection, peptide)
  }

  public override suspend fun delete(peptide: Peptide): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPeptide.handle(_connection, peptide)
  }

  public override fun getAll(): Flow<List<Peptide>> {
    // There is no ORDER BY, so rows arrive in SQLite's order and callers that need an order must
    // sort.
    val _sql: String = "SELECT * FROM peptides"
    return createFlow(__db, false, arrayOf("peptides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Peptide> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comGQPineapplePepsDataModelPeptide(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): Peptide? {
    val _sql: String = "SELECT * FROM peptides WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) __entityStatementConverter_comGQPineapplePepsDataModelPeptide(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM peptides WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM peptides").use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Indices 1 to 10 must match the column order of both the INSERT and the UPDATE. A new column
   * means changing both SQL strings, this function and the converter.
   */
  private fun __bindPeptide(statement: SQLiteStatement, entity: Peptide) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindDouble(3, entity.defaultDose)
    statement.bindText(4, entity.unit)
    statement.bindText(5, entity.frequency)
    statement.bindDouble(6, entity.halfLifeHours)
    statement.bindDouble(7, entity.tmaxHours)
    statement.bindText(8, entity.colorHex)
    // isBuiltIn is stored as 1 or 0. The converter maps any nonzero value back to true.
    statement.bindLong(9, if (entity.isBuiltIn) 1L else 0L)
    statement.bindLong(10, entity.lastModifiedMs)
  }

  /**
   * Columns are found by name, and a missing one throws rather than shifting fields.
   */
  private fun __entityStatementConverter_comGQPineapplePepsDataModelPeptide(statement: SQLiteStatement): Peptide = Peptide(
    statement.getText(getColumnIndexOrThrow(statement, "id")),
    statement.getText(getColumnIndexOrThrow(statement, "name")),
    statement.getDouble(getColumnIndexOrThrow(statement, "defaultDose")),
    statement.getText(getColumnIndexOrThrow(statement, "unit")),
    statement.getText(getColumnIndexOrThrow(statement, "frequency")),
    statement.getDouble(getColumnIndexOrThrow(statement, "halfLifeHours")),
    statement.getDouble(getColumnIndexOrThrow(statement, "tmaxHours")),
    statement.getText(getColumnIndexOrThrow(statement, "colorHex")),
    statement.getLong(getColumnIndexOrThrow(statement, "isBuiltIn")).toInt() != 0,
    statement.getLong(getColumnIndexOrThrow(statement, "lastModifiedMs")),
  )

  public companion object {
    // No type converters are needed, because every field is text, a number or a Boolean stored as
    // an integer.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
