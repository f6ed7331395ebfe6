package com.GQ.PineapplePeps.healthconnect

import android.app.Application
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.model.HealthDataCategory
import com.GQ.PineapplePeps.data.repository.HealthConnectAvailability
import com.GQ.PineapplePeps.data.repository.HealthConnectRepository
import com.google.gson.JsonParser
import healthconnect.standin.StandInHealthConnectClient
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val provider = StandInHealthConnectClient()
    private lateinit var repo: HealthConnectRepository
    /**
     * Fixed once per test, so record times and metadata all refer to the same instant.
     */
    private val now = Instant.now()

    @Before
    fun setUp() = runBlocking {
        HealthConnectRepository.clientFactory = { provider }
        repo = HealthConnectRepository(app)
        // The database of the profile is cached across tests in one process.
        repo.deleteAllImportedData()
        repo.refreshAvailability()
    }

    private fun metadata(id: String, source: String) =
        Metadata(Metadata.RECORDING_METHOD_MANUAL_ENTRY, id, DataOrigin(source), now, null, 0, null)

    private fun weight(id: String, source: String, pounds: Double, time: Instant = now.minusSeconds(3600)) =
        WeightRecord(time, null, Mass.pounds(pounds), metadata(id, source))

    /** Asks for the category's permissions the way the screen does, then enables it and syncs. */
    private suspend fun enableAndSync(category: HealthDataCategory, vararg records: Record) {
        provider.insertRecords(records.toList())
        val asked = repo.permissionsFor(setOf(category), false)
        val granted = repo.permissionContract().getSynchronousResult(app, asked)!!.value
        // The category is enabled only if every requested permission came back. Otherwise it stays
        // off, and the sync below imports nothing for it.
        if (granted.containsAll(asked)) repo.setCategoryEnabled(category, true)
        repo.syncEnabledCategories()
    }

    @Test
    fun weightSyncImportsSkipsBlockedSourceAndAppliesLaterDeletion() = runBlocking {
        assertEquals(HealthConnectAvailability.AVAILABLE, repo.state.value.availability)
        enableAndSync(
            HealthDataCategory.WEIGHT,
            weight("w1", "com.example.scale", 181.5),
            weight("w2", HealthConnectRepository.BLOCKED_SOURCE_PACKAGES.first(), 175.0)
        )
        assertEquals(listOf("w1"), repo.metrics.first().map { it.healthConnectId })
        assertEquals(181.5, repo.metrics.first().single().value!!, 0.01)
        assertEquals(1, repo.state.value.lastImportedCount)
        assertEquals(1, repo.state.value.lastSkippedCount)

        provider.deleteRecords(WeightRecord::class, listOf("w1"), emptyList())
        provider.insertRecords(listOf(weight("w3", "com.example.scale", 180.0)))
        repo.syncEnabledCategories()
        assertEquals(listOf("w3"), repo.metrics.first().map { it.healthConnectId })
    }

    /**
     * A record hidden by its id is left out even on a full-history sync, and it counts as skipped.
     */
    @Test
    fun hiddenRecordStaysOutOfLaterImports() = runBlocking {
        enableAndSync(HealthDataCategory.WEIGHT, weight("w1", "com.example.scale", 181.5))
        repo.hideImportedRecord("w1")
        repo.syncEnabledCategories(importFullHistory = true)
        assertTrue(repo.metrics.first().isEmpty())
        assertEquals(1, repo.state.value.lastSkippedCount)
    }

    /**
     * A 90-day-old weight is outside what the first sync reads; only the full-history import
     * brings it in.
     */
    @Test
    fun historyImportReadsRecordsOlderThanTheFirstSyncWindow() = runBlocking {
        enableAndSync(HealthDataCategory.WEIGHT, weight("old", "com.example.scale", 190.0, now.minus(Duration.ofDays(90))))
        assertTrue(repo.metrics.first().isEmpty())

        repo.syncEnabledCategories(importFullHistory = true)
        assertEquals(listOf("old"), repo.metrics.first().map { it.healthConnectId })
    }

    @Test
    fun sleepSessionKeepsItsStages() = runBlocking {
        val start = now.minus(Duration.ofHours(8))
        val stages = listOf(
            SleepSessionRecord.Stage(start, start.plus(Duration.ofHours(3)), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(start.plus(Duration.ofHours(3)), start.plus(Duration.ofHours(4)), SleepSessionRecord.STAGE_TYPE_REM),
            SleepSessionRecord.Stage(start.plus(Duration.ofHours(4)), start.plus(Duration.ofHours(8)), SleepSessionRecord.STAGE_TYPE_DEEP)
        )
        enableAndSync(
            HealthDataCategory.SLEEP,
            SleepSessionRecord(start, null, start.plus(Duration.ofHours(8)), null, metadata("s1", "com.example.ring"), "Night", null, stages)
        )
        val entry = repo.metrics.first().single()
        assertEquals(480.0, entry.value!!, 0.01)
        val details = JsonParser.parseString(entry.detailsJson).asJsonObject
        assertEquals(listOf("deep", "rem", "deep"), details.getAsJsonArray("stages").map { it.asJsonObject["stage"].asString })
        assertEquals(420, details.getAsJsonObject("stageMinutes")["deep"].asInt)
        assertEquals(60, details.getAsJsonObject("stageMinutes")["rem"].asInt)
    }

    @Test
    fun refusedCategoryImportsNothing() = runBlocking {
        provider.refused += repo.permissionsFor(setOf(HealthDataCategory.WEIGHT), false)
        enableAndSync(HealthDataCategory.WEIGHT, weight("w1", "com.example.scale", 181.5))
        assertTrue(HealthDataCategory.WEIGHT !in repo.state.value.enabledCategories)

        // A category left enabled after its permission is gone is not read either.
        repo.setCategoryEnabled(HealthDataCategory.WEIGHT, true)
        repo.syncEnabledCategories()
        assertTrue(repo.metrics.first().isEmpty())
        assertEquals(0, repo.state.value.lastImportedCount)
    }
}
