/*
 * Checks that a database written in the version 1 layout, without lastModifiedMs or any sync
 * tables, is upgraded when the app opens it. The test builds that file with raw SQL under the name
 * LocalProfiles gives profile "old", stamps version 1 and closes it, then reads shots through
 * TrackerRepository, which opens the same file. The one stored shot must come back with a positive
 * lastModifiedMs.
 */
package com.GQ.PineapplePeps.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseMigrationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun version1DatabaseOpensThroughTheMigrations() = runBlocking {
        // The version 1 schema: the tracking tables without lastModifiedMs, nothing for sync.
        app.openOrCreateDatabase(LocalProfiles.databaseName("old"), Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE peptides (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, defaultDose REAL NOT NULL, unit TEXT NOT NULL, frequency TEXT NOT NULL, halfLifeHours REAL NOT NULL, tmaxHours REAL NOT NULL, colorHex TEXT NOT NULL, isBuiltIn INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE shots (id TEXT NOT NULL PRIMARY KEY, peptideId TEXT NOT NULL, dose REAL NOT NULL, unit TEXT NOT NULL, timestampMs INTEGER NOT NULL, site TEXT NOT NULL, sideEffects TEXT NOT NULL, notes TEXT NOT NULL)")
            db.execSQL("CREATE TABLE weight_entries (id TEXT NOT NULL PRIMARY KEY, weightLbs REAL NOT NULL, timestampMs INTEGER NOT NULL, notes TEXT NOT NULL)")
            db.execSQL("CREATE TABLE daily_logs (id TEXT NOT NULL PRIMARY KEY, date TEXT NOT NULL, waterOz REAL NOT NULL, proteinG REAL NOT NULL, caloriesKcal INTEGER NOT NULL, notes TEXT NOT NULL)")
            // Eight values, matching the version 1 shots columns in order.
            db.execSQL("INSERT INTO shots VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf("s1", "tirz", 2.5, "mg", 1000L, "Abdomen", "", ""))
            // Written to the file's user_version, which Room compares with its current version to
            // choose migrations.
            db.version = 1
        }

        // This first read opens the file through the app's database code and runs the migrations.
        val shots = TrackerRepository(app, "old").shots.first()

        assertEquals(listOf("s1"), shots.map { it.id })
        // The column the old table lacked must now hold a positive value.
        assertTrue(shots.single().lastModifiedMs > 0)
    }
}
