/*
 * Opens one Room database per profile name and caches it for the rest of the process, so each
 * profile gets its own database file.
 */
package com.GQ.PineapplePeps.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import com.GQ.PineapplePeps.data.repository.LocalProfiles

@Database(
    entities = [HealthMetricEntry::class],
    version = 1,
    exportSchema = false
)
abstract class HealthConnectDatabase : RoomDatabase() {
    abstract fun healthMetricDao(): HealthMetricDao

    companion object {
        /**
         * Entries are never removed, so once a database is built it stays cached.
         */
        private val instances = mutableMapOf<String, HealthConnectDatabase>()

        /**
         * The lock makes concurrent first calls for the same profile share one instance. If no
         * profile is passed, whichever profile is active at call time is used.
         */
        fun getInstance(context: Context, profile: String = LocalProfiles.active(context)): HealthConnectDatabase =
            synchronized(this) {
            instances.getOrPut(profile) {
                Room.databaseBuilder(
                    context.applicationContext,
                    HealthConnectDatabase::class.java,
                    // The legacy profile keeps the original, unsuffixed database file.
                    if (profile == "legacy") "pineapple_health_connect.db" else "pineapple_health_connect_$profile.db"
                ).build()
            }
            }
    }
}
