/*
 * Defines the Room database that stores the tracked data and the sync bookkeeping, with one
 * database per local profile. getInstance picks a profile (the active one by default) and builds
 * one database per profile name. It keeps each in a map guarded by the companion's lock, so later
 * calls for that profile share it. Two migrations bring older files up to version 3 in order.
 */
package com.GQ.PineapplePeps.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.SyncBaseline
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.repository.LocalProfiles

@Database(
    entities = [
        Peptide::class,
        Shot::class,
        WeightEntry::class,
        DailyLog::class,
        SyncBaseline::class,
        PendingSyncWrite::class,
        TrackerSettingsRecord::class
    ],
    version = 3
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun peptideDao(): PeptideDao
    abstract fun shotDao(): ShotDao
    abstract fun weightDao(): WeightDao
    abstract fun dailyLogDao(): DailyLogDao
    abstract fun syncBaselineDao(): SyncBaselineDao
    abstract fun pendingSyncDao(): PendingSyncDao

    companion object {
        /**
         * Keyed by profile name, and nothing here removes entries, so each opened database stays
         * cached for the life of the process.
         */
        private val instances = mutableMapOf<String, AppDatabase>()

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Read once so that every existing row in all four tables gets the same migration
                // time as its lastModifiedMs, because an added NOT NULL column needs a constant
                // default.
                val now = System.currentTimeMillis()
                db.execSQL("ALTER TABLE peptides ADD COLUMN lastModifiedMs INTEGER NOT NULL DEFAULT $now")
                db.execSQL("ALTER TABLE shots ADD COLUMN lastModifiedMs INTEGER NOT NULL DEFAULT $now")
                db.execSQL("ALTER TABLE weight_entries ADD COLUMN lastModifiedMs INTEGER NOT NULL DEFAULT $now")
                db.execSQL("ALTER TABLE daily_logs ADD COLUMN lastModifiedMs INTEGER NOT NULL DEFAULT $now")
                db.execSQL("CREATE TABLE IF NOT EXISTS sync_baselines (`key` TEXT NOT NULL PRIMARY KEY, lastSyncedModifiedMs INTEGER NOT NULL)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sync_baselines ADD COLUMN payloadJson TEXT")
                // Baselines that existed before this migration are all treated as present on the
                // remote side.
                db.execSQL("ALTER TABLE sync_baselines ADD COLUMN remoteExists INTEGER NOT NULL DEFAULT 1")
                db.execSQL("CREATE TABLE IF NOT EXISTS pending_sync_writes (`key` TEXT NOT NULL PRIMARY KEY, collectionName TEXT NOT NULL, recordId TEXT NOT NULL, payloadJson TEXT, generation INTEGER NOT NULL, expectedModifiedMs INTEGER, expectedJson TEXT, expectedExists INTEGER)")
                db.execSQL("CREATE TABLE IF NOT EXISTS tracker_settings (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_shots_peptideId_timestampMs ON shots(peptideId, timestampMs)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_weight_entries_timestampMs ON weight_entries(timestampMs)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_daily_logs_date ON daily_logs(date)")
            }
        }

        /**
         * The default is evaluated on each call, so after the active profile changes, a call with
         * no arguments returns that profile's database.
         */
        fun getInstance(context: Context, profile: String = LocalProfiles.active(context)): AppDatabase {
            return synchronized(this) {
                // Builds only on the first request for a profile, using the application context so
                // no shorter-lived context is held.
                instances.getOrPut(profile) {
                    Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        LocalProfiles.databaseName(profile)
                    )
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .build()
                }
            }
        }
    }
}
