/*
 * Connects the app's SQLite schema to Room. It creates, drops and checks seven tables, registers
 * them for change tracking, and gives out one lazily built DAO for each of six data types. When
 * the database opens, Room calls the delegate from createOpenDelegate. createAllTables builds a
 * new file, onValidateSchema compares each live table with the expected columns and indices, and
 * onOpen starts the invalidation tracker so the DAOs' Flow queries run again after writes. The
 * same seven table names are listed in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * five together.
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
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and then reused for the life of this database object.
   * Kotlin's default lazy is synchronized, so first calls that arrive at the same time from
   * different threads still get one instance.
   */
  private val _peptideDao: Lazy<PeptideDao> = lazy {
    PeptideDao_Impl(this)
  }

  private val _shotDao: Lazy<ShotDao> = lazy {
    ShotDao_Impl(this)
  }

  private val _weightDao: Lazy<WeightDao> = lazy {
    WeightDao_Impl(this)
  }

  private val _dailyLogDao: Lazy<DailyLogDao> = lazy {
    DailyLogDao_Impl(this)
  }

  private val _syncBaselineDao: Lazy<SyncBaselineDao> = lazy {
    SyncBaselineDao_Impl(this)
  }

  private val _pendingSyncDao: Lazy<PendingSyncDao> = lazy {
    PendingSyncDao_Impl(this)
  }

  /**
   * Room compares schema version 3 and the identity hash given here with the values stored in the
   * file to decide whether to create the tables, migrate them or only validate them.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash literal is the same string that createAllTables writes into
    // room_master_table, so the two must stay identical.
    val _openDelegate = object : RoomOpenDelegate(3, "9e1e148a7777f34f723c1e5d34736fd9", "7f28aaf08e33e2ad5aee4a65e43edb6f") {
      // Every statement uses IF NOT EXISTS, so running this again on a file that already has some
      // of the tables skips those tables instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL, so each Peptide field needs a value. isBuiltIn is stored as
        // INTEGER, and id is the only key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `peptides` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `defaultDose` REAL NOT NULL, `unit` TEXT NOT NULL, `frequency` TEXT NOT NULL, `halfLifeHours` REAL NOT NULL, `tmaxHours` REAL NOT NULL, `colorHex` TEXT NOT NULL, `isBuiltIn` INTEGER NOT NULL, `lastModifiedMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // shots.peptideId has no foreign key. SQLite therefore accepts a shot that points to any
        // peptide id, and deleting a peptide row leaves its shots untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shots` (`id` TEXT NOT NULL, `peptideId` TEXT NOT NULL, `dose` REAL NOT NULL, `unit` TEXT NOT NULL, `timestampMs` INTEGER NOT NULL, `site` TEXT NOT NULL, `sideEffects` TEXT NOT NULL, `notes` TEXT NOT NULL, `lastModifiedMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // This composite index serves queries that filter on peptideId and then sort or range over
        // timestampMs. A query on timestampMs alone cannot use it, because peptideId is the
        // leading column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shots_peptideId_timestampMs` ON `shots` (`peptideId`, `timestampMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weight_entries` (`id` TEXT NOT NULL, `weightLbs` REAL NOT NULL, `timestampMs` INTEGER NOT NULL, `notes` TEXT NOT NULL, `lastModifiedMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // weight_entries is indexed only on timestampMs, which supports time-ordered or
        // time-ranged reads of weights.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_weight_entries_timestampMs` ON `weight_entries` (`timestampMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_logs` (`id` TEXT NOT NULL, `date` TEXT NOT NULL, `waterOz` REAL NOT NULL, `proteinG` REAL NOT NULL, `caloriesKcal` INTEGER NOT NULL, `notes` TEXT NOT NULL, `lastModifiedMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The date index is not UNIQUE, so several daily_logs rows may share one date; only id is
        // the key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_daily_logs_date` ON `daily_logs` (`date`)")
        // payloadJson is the only nullable column here, so a baseline row can hold
        // lastSyncedModifiedMs and remoteExists with no payload.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_baselines` (`key` TEXT NOT NULL, `lastSyncedModifiedMs` INTEGER NOT NULL, `payloadJson` TEXT, `remoteExists` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // The three expected* columns and payloadJson accept NULL. generation is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_writes` (`key` TEXT NOT NULL, `collectionName` TEXT NOT NULL, `recordId` TEXT NOT NULL, `payloadJson` TEXT, `generation` INTEGER NOT NULL, `expectedModifiedMs` INTEGER, `expectedJson` TEXT, `expectedExists` INTEGER, PRIMARY KEY(`key`))")
        // Each id maps to one json text, and both columns are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracker_settings` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Room reads identity_hash back from this row on later opens to detect a schema change.
        // INSERT OR REPLACE keeps a single row at the fixed id if createAllTables runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e1e148a7777f34f723c1e5d34736fd9')")
      }

      // Drops the seven entity tables but leaves room_master_table. This list must match
      // createAllTables: a table left out here would keep its old shape, and the IF NOT EXISTS
      // create would then skip it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `peptides`")
        connection.execSQL("DROP TABLE IF EXISTS `shots`")
        connection.execSQL("DROP TABLE IF EXISTS `weight_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_baselines`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_writes`")
        connection.execSQL("DROP TABLE IF EXISTS `tracker_settings`")
      }

      // Empty, so no rows are seeded after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // This must run on every open so the invalidation tracker watches the seven tables. Without
      // it, Flow queries such as DailyLogDao.getAll would not emit again after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // FTS sync triggers are removed before any migration runs, so the migration works on the
      // plain tables.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time, in the same order they are created, and returns on the
      // first mismatch. The error therefore names only that table, even if later tables also
      // differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPeptides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, notNull, primary-key position (1 for the key column, 0
        // for the others), default value and origin. A file where id is not primary-key column 1
        // fails the check.
        _columnsPeptides.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("defaultDose", TableInfo.Column("defaultDose", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("frequency", TableInfo.Column("frequency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("halfLifeHours", TableInfo.Column("halfLifeHours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("tmaxHours", TableInfo.Column("tmaxHours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("isBuiltIn", TableInfo.Column("isBuiltIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeptides.put("lastModifiedMs", TableInfo.Column("lastModifiedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeptides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeptides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPeptides: TableInfo = TableInfo("peptides", _columnsPeptides, _foreignKeysPeptides, _indicesPeptides)
        // read loads the live columns, foreign keys and indices from the open file. equals then
        // compares them with the expected set, so a column whose type or NOT NULL flag differs, or
        // a changed index, counts as a mismatch.
        val _existingPeptides: TableInfo = read(connection, "peptides")
        if (!_infoPeptides.equals(_existingPeptides)) {
          // The message holds the table name, the entity class and both table descriptions, in the
          // form "peptides(...Peptide). Expected: ... Found: ...". Opening the database fails with
          // it.
          return RoomOpenDelegate.ValidationResult(false, """
              |peptides(com.GQ.PineapplePeps.data.model.Peptide).
              | Expected:
              |""".trimMargin() + _infoPeptides + """
              |
              | Found:
              |""".trimMargin() + _existingPeptides)
        }
        val _columnsShots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShots.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("peptideId", TableInfo.Column("peptideId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("dose", TableInfo.Column("dose", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("site", TableInfo.Column("site", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("sideEffects", TableInfo.Column("sideEffects", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShots.put("lastModifiedMs", TableInfo.Column("lastModifiedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShots: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index must match the CREATE INDEX above in name, non-unique flag, column
        // order and ASC orders. Changing only one of the two makes validation fail.
        _indicesShots.add(TableInfo.Index("index_shots_peptideId_timestampMs", false, listOf("peptideId", "timestampMs"), listOf("ASC", "ASC")))
        val _infoShots: TableInfo = TableInfo("shots", _columnsShots, _foreignKeysShots, _indicesShots)
        val _existingShots: TableInfo = read(connection, "shots")
        if (!_infoShots.equals(_existingShots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |shots(com.GQ.PineapplePeps.data.model.Shot).
              | Expected:
              |""".trimMargin() + _infoShots + """
              |
              | Found:
              |""".trimMargin() + _existingShots)
        }
        val _columnsWeightEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWeightEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("weightLbs", TableInfo.Column("weightLbs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("lastModifiedMs", TableInfo.Column("lastModifiedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeightEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeightEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWeightEntries.add(TableInfo.Index("index_weight_entries_timestampMs", false, listOf("timestampMs"), listOf("ASC")))
        val _infoWeightEntries: TableInfo = TableInfo("weight_entries", _columnsWeightEntries, _foreignKeysWeightEntries, _indicesWeightEntries)
        val _existingWeightEntries: TableInfo = read(connection, "weight_entries")
        if (!_infoWeightEntries.equals(_existingWeightEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |weight_entries(com.GQ.PineapplePeps.data.model.WeightEntry).
              | Expected:
              |""".trimMargin() + _infoWeightEntries + """
              |
              | Found:
              |""".trimMargin() + _existingWeightEntries)
        }
        val _columnsDailyLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("waterOz", TableInfo.Column("waterOz", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("proteinG", TableInfo.Column("proteinG", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("caloriesKcal", TableInfo.Column("caloriesKcal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyLogs.put("lastModifiedMs", TableInfo.Column("lastModifiedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // Listed as non-unique, matching the plain CREATE INDEX on daily_logs.date.
        _indicesDailyLogs.add(TableInfo.Index("index_daily_logs_date", false, listOf("date"), listOf("ASC")))
        val _infoDailyLogs: TableInfo = TableInfo("daily_logs", _columnsDailyLogs, _foreignKeysDailyLogs, _indicesDailyLogs)
        val _existingDailyLogs: TableInfo = read(connection, "daily_logs")
        if (!_infoDailyLogs.equals(_existingDailyLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_logs(com.GQ.PineapplePeps.data.model.DailyLog).
              | Expected:
              |""".trimMargin() + _infoDailyLogs + """
              |
              | Found:
              |""".trimMargin() + _existingDailyLogs)
        }
        val _columnsSyncBaselines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncBaselines.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncBaselines.put("lastSyncedModifiedMs", TableInfo.Column("lastSyncedModifiedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, matching the TEXT column above that has no NOT NULL. Flipping
        // only one side makes validation fail.
        _columnsSyncBaselines.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncBaselines.put("remoteExists", TableInfo.Column("remoteExists", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncBaselines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncBaselines: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncBaselines: TableInfo = TableInfo("sync_baselines", _columnsSyncBaselines, _foreignKeysSyncBaselines, _indicesSyncBaselines)
        val _existingSyncBaselines: TableInfo = read(connection, "sync_baselines")
        if (!_infoSyncBaselines.equals(_existingSyncBaselines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_baselines(com.GQ.PineapplePeps.data.model.SyncBaseline).
              | Expected:
              |""".trimMargin() + _infoSyncBaselines + """
              |
              | Found:
              |""".trimMargin() + _existingSyncBaselines)
        }
        val _columnsPendingSyncWrites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncWrites.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("collectionName", TableInfo.Column("collectionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // payloadJson is nullable here as well, just as in sync_baselines.
        _columnsPendingSyncWrites.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("expectedModifiedMs", TableInfo.Column("expectedModifiedMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("expectedJson", TableInfo.Column("expectedJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncWrites.put("expectedExists", TableInfo.Column("expectedExists", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSyncWrites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncWrites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSyncWrites: TableInfo = TableInfo("pending_sync_writes", _columnsPendingSyncWrites, _foreignKeysPendingSyncWrites, _indicesPendingSyncWrites)
        val _existingPendingSyncWrites: TableInfo = read(connection, "pending_sync_writes")
        if (!_infoPendingSyncWrites.equals(_existingPendingSyncWrites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_sync_writes(com.GQ.PineapplePeps.data.model.PendingSyncWrite).
              | Expected:
              |""".trimMargin() + _infoPendingSyncWrites + """
              |
              | Found:
              |""".trimMargin() + _existingPendingSyncWrites)
        }
        val _columnsTrackerSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackerSettings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackerSettings.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackerSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackerSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackerSettings: TableInfo = TableInfo("tracker_settings", _columnsTrackerSettings, _foreignKeysTrackerSettings, _indicesTrackerSettings)
        val _existingTrackerSettings: TableInfo = read(connection, "tracker_settings")
        if (!_infoTrackerSettings.equals(_existingTrackerSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracker_settings(com.GQ.PineapplePeps.data.model.TrackerSettingsRecord).
              | Expected:
              |""".trimMargin() + _infoTrackerSettings + """
              |
              | Found:
              |""".trimMargin() + _existingTrackerSettings)
        }
        // Reached only when all seven tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables or views are declared, so both maps stay empty. The seven names that
    // follow are the tables whose writes notify observers.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "peptides", "shots", "weight_entries", "daily_logs", "sync_baselines", "pending_sync_writes", "tracker_settings")
  }

  public override fun clearAllTables() {
    // The false flag tells performClear that no table has foreign keys, which matches the empty
    // foreign-key sets in onValidateSchema.
    super.performClear(false, "peptides", "shots", "weight_entries", "daily_logs", "sync_baselines", "pending_sync_writes", "tracker_settings")
  }

  /**
   * Maps each of the six DAO interfaces to the converter classes its implementation asks for. Room
   * uses this map to check that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PeptideDao::class, PeptideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShotDao::class, ShotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WeightDao::class, WeightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyLogDao::class, DailyLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncBaselineDao::class, SyncBaselineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingSyncDao::class, PendingSyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are built, so any version change relies on Migration objects passed to the
   * builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the cached DAO from its lazy field and creates it on the first call.
   */
  public override fun peptideDao(): PeptideDao = _peptideDao.value

  public override fun shotDao(): ShotDao = _shotDao.value

  public override fun weightDao(): WeightDao = _weightDao.value

  public override fun dailyLogDao(): DailyLogDao = _dailyLogDao.value

  public override fun syncBaselineDao(): SyncBaselineDao = _syncBaselineDao.value

  public override fun pendingSyncDao(): PendingSyncDao = _pendingSyncDao.value
}
