/*
 * Provides the concrete database behind HealthConnectDatabase. It creates and validates the single
 * health_metric_entries table, sets up change tracking and hands out a DAO built on first use.
 * Room drives it through the open delegate from createOpenDelegate: createAllTables for a new
 * file, onValidateSchema to compare the live table with the expected layout, and onOpen to start
 * the invalidation tracker. Every column and index described in onValidateSchema must agree with
 * the CREATE statements in createAllTables, or a freshly created file would fail its own check.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class HealthConnectDatabase_Impl : HealthConnectDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls to healthMetricDao still
   * get a single DAO.
   */
  private val _healthMetricDao: Lazy<HealthMetricDao> = lazy {
    HealthMetricDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version. The first string is the same value that
    // createAllTables writes as identity_hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "411f47b59f84fd55134bd8c45e299f57", "adf60c29ff4bf5328bf162fdb7d5219d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns declared NOT NULL here are the ones onValidateSchema marks as notNull. id is the
        // only primary-key column, so its column entry carries key position 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `health_metric_entries` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `recordType` TEXT NOT NULL, `healthConnectId` TEXT NOT NULL, `startTimeMs` INTEGER NOT NULL, `endTimeMs` INTEGER, `value` REAL, `unit` TEXT, `detailsJson` TEXT NOT NULL, `sourcePackage` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `deviceType` INTEGER, `deviceManufacturer` TEXT, `deviceModel` TEXT, `recordingMethod` INTEGER NOT NULL, `sourceLastModifiedMs` INTEGER NOT NULL, `importedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The unique index combines with the DAO's REPLACE inserts: a new row with an existing
        // healthConnectId but a different id replaces the older row instead of failing.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_health_metric_entries_healthConnectId` ON `health_metric_entries` (`healthConnectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_health_metric_entries_category` ON `health_metric_entries` (`category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_health_metric_entries_recordType` ON `health_metric_entries` (`recordType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_health_metric_entries_startTimeMs` ON `health_metric_entries` (`startTimeMs`)")
        // The fixed row id means INSERT OR REPLACE overwrites the single identity row rather than
        // adding another.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '411f47b59f84fd55134bd8c45e299f57')")
      }

      // Only the entity table is dropped. room_master_table stays, and createAllTables overwrites
      // its row if the tables are rebuilt.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `health_metric_entries`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Running this on each open lets observers of getAll's Flow be notified when
      // health_metric_entries changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo one column at a time and compares it with what read() finds
      // in the open file. Any difference in type, nullability, key position, foreign keys or
      // indices fails validation.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsHealthMetricEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, notNull, primary-key position (0 means not part of the
        // key) and default value. A null default matches the CREATE statement, which has no
        // DEFAULT clauses.
        _columnsHealthMetricEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("category", TableInfo.Column("category", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("recordType", TableInfo.Column("recordType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("healthConnectId", TableInfo.Column("healthConnectId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("startTimeMs", TableInfo.Column("startTimeMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("endTimeMs", TableInfo.Column("endTimeMs", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("value", TableInfo.Column("value", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("unit", TableInfo.Column("unit", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("detailsJson", TableInfo.Column("detailsJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("sourcePackage", TableInfo.Column("sourcePackage", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("sourceName", TableInfo.Column("sourceName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("deviceType", TableInfo.Column("deviceType", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("deviceManufacturer",
            TableInfo.Column("deviceManufacturer", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("recordingMethod",
            TableInfo.Column("recordingMethod", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("sourceLastModifiedMs",
            TableInfo.Column("sourceLastModifiedMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHealthMetricEntries.put("importedAtMs", TableInfo.Column("importedAtMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Left empty because the table declares no foreign keys, so an equally empty set must be
        // read back.
        val _foreignKeysHealthMetricEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHealthMetricEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are name, unique flag, columns and sort orders. Only this index is unique,
        // matching the CREATE UNIQUE INDEX statement.
        _indicesHealthMetricEntries.add(TableInfo.Index("index_health_metric_entries_healthConnectId",
            true, listOf("healthConnectId"), listOf("ASC")))
        _indicesHealthMetricEntries.add(TableInfo.Index("index_health_metric_entries_category", false,
            listOf("category"), listOf("ASC")))
        _indicesHealthMetricEntries.add(TableInfo.Index("index_health_metric_entries_recordType",
            false, listOf("recordType"), listOf("ASC")))
        _indicesHealthMetricEntries.add(TableInfo.Index("index_health_metric_entries_startTimeMs",
            false, listOf("startTimeMs"), listOf("ASC")))
        val _infoHealthMetricEntries: TableInfo = TableInfo("health_metric_entries",
            _columnsHealthMetricEntries, _foreignKeysHealthMetricEntries,
            _indicesHealthMetricEntries)
        val _existingHealthMetricEntries: TableInfo =
            read(connection, "health_metric_entries")
        // On a mismatch, the message prints the expected TableInfo and then the found one so the
        // differing field can be spotted. A false result stops the database from opening.
        if (!_infoHealthMetricEntries.equals(_existingHealthMetricEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |health_metric_entries(com.GQ.PineapplePeps.data.model.HealthMetricEntry).
              | Expected:
              |""".trimMargin() + _infoHealthMetricEntries + """
              |
              | Found:
              |""".trimMargin() + _existingHealthMetricEntries)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so health_metric_entries is the only tracked table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "health_metric_entries")
  }

  public override fun clearAllTables() {
    // false tells performClear the schema has no foreign keys, so none need handling while the
    // rows are cleared.
    super.performClear(false, "health_metric_entries")
  }

  /**
   * Room checks these converter classes against those given to the builder. getInstance registers
   * none.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(HealthMetricDao::class, HealthMetricDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * There are no auto-migrations because the schema is at version 1 with no specs, so this method
   * and createAutoMigrations both return empty collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO instance held by the lazy field.
   */
  public override fun healthMetricDao(): HealthMetricDao = _healthMetricDao.value
}
