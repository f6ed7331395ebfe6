/*
 * Tests TrackerRepository against real Room databases under Robolectric, each test using its own
 * profile name so database files never mix. The tests cover reading records and settings back
 * through a second, separately built database on the same file; repeated settings saves that pass
 * the last-read lastModifiedMs; deleting a peptide together with its shots; and TrackerViewModel
 * seeding the default peptides when no user is signed in.
 */
package com.GQ.PineapplePeps.data

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.db.AppDatabase
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackerRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun shot(id: String, peptideId: String) =
        Shot(id, peptideId, 2.5, "mg", 1_700_000_000_000, "Abdomen", "Nausea", "note", 5)

    @Test
    fun savedRecordsAreReadBackFromAFreshDatabaseOnTheSameFile() = runBlocking {
        // Each test names its own profile, so it gets its own database file.
        val repo = TrackerRepository(app, "readback")
        val shot = shot("s1", "tirz")
        val weight = WeightEntry("w1", 180.5, 1_700_000_000_000, "morning", 5)
        val log = DailyLog("d1", "2024-01-02", 64.0, 120.0, 1800, "ok", 5)
        repo.saveShot(shot)
        repo.saveWeight(weight)
        repo.saveDailyLog(log)
        repo.saveSettings(Settings(waterGoalOz = 99))

        // A separate Room instance on the same file shows the records reached disk, not only the
        // repository's open database.
        val fresh = Room.databaseBuilder(app, AppDatabase::class.java, LocalProfiles.databaseName("readback")).build()
        try {
            assertEquals(listOf(shot), fresh.shotDao().getAll().first())
            assertEquals(listOf(weight), fresh.weightDao().getAll().first())
            assertEquals(listOf(log), fresh.dailyLogDao().getForDate("2024-01-02").first())
            // Settings are read back as JSON from the pending sync table; !! fails the test if
            // that row is absent.
            val settings = Gson().fromJson(fresh.pendingSyncDao().settings()!!.json, Settings::class.java)
            assertEquals(99, settings.waterGoalOz)
        } finally {
            fresh.close()
        }
    }

    @Test
    fun everySecondSettingsSaveSucceeds() = runBlocking {
        val repo = TrackerRepository(app, "settings")
        // Called before the loop first reads settingsChanges.
        repo.initializeSettings()
        // As the view model saves: the settings last read are the expected state.
        for (goal in listOf(90, 91, 92)) {
            val current = repo.settingsChanges.first()
            // Each save passes the lastModifiedMs just read; across goals 90, 91 and 92 the last
            // must stick.
            repo.saveSettings(current.copy(waterGoalOz = goal), current.lastModifiedMs)
        }
        assertEquals(92, repo.settingsChanges.first().waterGoalOz)
    }

    @Test
    fun deletingAPeptideRemovesItsShots() = runBlocking {
        val repo = TrackerRepository(app, "delete")
        // Takes the first two defaults, whose ids the asserts below expect to be tirz and reta.
        val (tirz, reta) = DefaultPeptides.all
        repo.savePeptide(tirz)
        repo.savePeptide(reta)
        repo.saveShot(shot("a", tirz.id))
        repo.saveShot(shot("b", reta.id))

        // Deleting tirz must also remove shot "a" and leave reta's shot "b".
        repo.deletePeptide(tirz)

        assertEquals(listOf("reta"), repo.peptides.first().map { it.id })
        assertEquals(listOf("b"), repo.shots.first().map { it.id })
    }

    @Test
    fun defaultPeptidesAreSeededOnFirstStartWithNoUserSignedIn() {
        val vm = TrackerViewModel(app)
        // The view model seeds from its init on the main thread, with Room's work in the background.
        val deadline = System.currentTimeMillis() + 10_000
        // Idling the main looper runs work posted there, and the sleep gives Room's background
        // threads time; the loop stops when every default appears or after 10 seconds.
        while (vm.peptides.value.size < DefaultPeptides.all.size && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Compared as sets, so the order of the peptides does not matter.
        assertEquals(DefaultPeptides.all.map { it.id }.toSet(), vm.peptides.value.map { it.id }.toSet())
    }
}
