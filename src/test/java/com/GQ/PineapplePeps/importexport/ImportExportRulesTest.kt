/*
 * Checks CSV import and export, duplicate filtering, the JSON backup round trip and the HTML
 * report against the real parsing and repository code under Robolectric. The parser tests feed
 * literal CSV text and compare the parsed shots, weights, new peptides and skipped names. The
 * round-trip tests feed one component's output into its reader and compare the records. Expected
 * timestamps are built in the system default zone.
 */
package com.GQ.PineapplePeps.importexport

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.repository.TrackerBackup
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.GQ.PineapplePeps.ui.screens.buildReportHtml
import com.GQ.PineapplePeps.ui.screens.buildTrackingCsv
import com.GQ.PineapplePeps.ui.screens.dedupeShots
import com.GQ.PineapplePeps.ui.screens.dedupeWeights
import com.GQ.PineapplePeps.ui.screens.importCsv
import com.GQ.PineapplePeps.ui.screens.ImportResult
import com.GQ.PineapplePeps.ui.screens.parseGLP1CSV
import com.GQ.PineapplePeps.ui.screens.restoreBackup
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.GQ.PineapplePeps.util.ReportSections
import com.GQ.PineapplePeps.util.selectReportData
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ImportExportRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val zone = ZoneId.systemDefault()
    /**
     * Converts a local date-time to epoch milliseconds in the system zone, the zone CSV dates
     * without an offset are expected to be read in.
     */
    private fun ms(dateTime: LocalDateTime) = dateTime.atZone(zone).toInstant().toEpochMilli()

    @Test fun csvParserMatchesCreatesSkipsAndConverts() {
        val csv = "Date,Medication,Dose,Side Effects,Weight (kg)\n" +
            "3/1/2024 8:30 PM,tirzepatide,2.5 mg,\"Nausea, fatigue\",100\n" +
            "2024-03-02,Semaglutide,0.5,,\n" +
            "2024-03-03,Semaglutide,0.5,,\n" +
            "2024-03-04,Mystery,n/a,,\n"
        // The header labels the weight column in kg, so an empty unit choice is accepted. The
        // 12-hour US date and lowercase known name match "tirz", and both Semaglutide rows share
        // one newly created peptide. "Mystery", whose dose is "n/a", is skipped rather than
        // created, and only row one has a weight.
        val r = parseGLP1CSV(csv, DefaultPeptides.all, weightUnit = "")
        assertEquals(listOf("tirz", r.newPeptides.single().id, r.newPeptides.single().id), r.shots.map { it.peptideId })
        assertEquals("Semaglutide", r.newPeptides.single().name)
        assertEquals(listOf("Mystery"), r.skippedMeds)
        assertEquals(ms(LocalDateTime.of(2024, 3, 1, 20, 30)), r.shots[0].timestampMs)
        // The quoted field keeps its inner comma.
        assertEquals("Nausea, fatigue", r.shots[0].sideEffects)
        // 100 kg × 2.20462 = 220.462 lbs.
        assertEquals(220.462, r.weights.single().weightLbs, 0.001)

        // An unlabeled weight column needs the chosen unit.
        val unlabeled = "Date,Weight\n2024-03-01,180\n"
        // With no unit in the header and none chosen, parsing throws with this message.
        assertEquals("Choose whether the CSV weights are in lbs or kg.",
            runCatching { parseGLP1CSV(unlabeled, emptyList(), "") }.exceptionOrNull()?.message)
        // With lbs chosen, the value is taken as it is.
        assertEquals(180.0, parseGLP1CSV(unlabeled, emptyList(), "lbs").weights.single().weightLbs, 0.0)
    }

    @Test fun cancelledCsvImportShowsNoParseError() = runBlocking {
        val importError = mutableStateOf<String?>(null)
        // The job cancels itself before importCsv runs, so the import starts in a cancelled
        // coroutine. That must not be reported as a failure to read Uri.EMPTY.
        launch {
            cancel()
            importCsv(app, Uri.EMPTY, mutableStateOf(DefaultPeptides.all), mutableStateOf("lbs"), mutableStateOf(emptyList()),
                mutableStateOf(emptyList()), mutableStateOf<ImportResult?>(null), importError)
        }.join()
        assertNull(importError.value)
    }

    @Test fun dedupeDropsStoredRecordsAndRepeatsInTheSameFile() {
        val t = ms(LocalDateTime.of(2024, 3, 1, 8, 30))
        val stored = Shot("a", "tirz", 2.5, "mg", t, "", "", "")
        val repeat = Shot("b", "tirz", 2.5, "mg", t + 20_000, "", "", "")
        val other = Shot("c", "tirz", 5.0, "mg", t, "", "", "")
        // "b" is 20 seconds after the stored shot with the same peptide and dose, so it counts as
        // that shot. "d" differs from "c" only by id, so it repeats a record already in the file.
        // Only "c" remains.
        assertEquals(listOf(other), dedupeShots(listOf(repeat, other, other.copy(id = "d")), listOf(stored)))
        val w = WeightEntry("w", 180.0, t)
        // The same rules apply to weights: "x" matches the stored entry and "y" repeats the 181.0
        // entry, so only the first 181.0 entry survives.
        assertEquals(listOf(w.copy(weightLbs = 181.0)),
            dedupeWeights(listOf(w.copy(id = "x"), w.copy(weightLbs = 181.0), w.copy(id = "y", weightLbs = 181.0)), listOf(w)))
    }

    @Test fun csvExportReadsBackAsTheSameRecords() {
        val t = ms(LocalDateTime.of(2024, 3, 1, 8, 30))
        // A site with a comma and notes with quotes exercise CSV quoting in both directions.
        val shots = listOf(Shot("s", "tirz", 2.5, "mg", t, "Left, thigh", "Nausea", "said \"ok\""))
        val weights = listOf(WeightEntry("w", 180.5, t + 60_000))
        val r = parseGLP1CSV(buildTrackingCsv(DefaultPeptides.all, shots, weights), DefaultPeptides.all, "")
        // Ids and lastModifiedMs are cleared on both sides before comparing, so only the other
        // fields must survive the trip.
        assertEquals(shots.map { it.copy(id = "", lastModifiedMs = 0) }, r.shots.map { it.copy(id = "", lastModifiedMs = 0) })
        assertEquals(listOf(180.5 to t + 60_000), r.weights.map { it.weightLbs to it.timestampMs })
        // Tirzepatide is among the defaults, so reading back creates no peptide.
        assertTrue(r.newPeptides.isEmpty())
    }

    @Test fun jsonBackupRestoredIntoAnEmptyProfileGivesBackTheSameData() = runBlocking {
        // Separately named profiles keep the source and target data apart.
        val source = TrackerRepository(app, "backup-source")
        source.seedDefaultsIfEmpty(DefaultPeptides.all)
        source.saveShot(Shot("s1", "tirz", 2.5, "mg", 1_700_000_000_000, "Abdomen", "Nausea", "note", 5))
        source.saveWeight(WeightEntry("w1", 180.5, 1_700_000_000_000, "morning", 5))
        source.saveDailyLog(DailyLog("d1", "2024-01-02", 64.0, 120.0, 1800, "ok", 5))

        val restoreText = mutableStateOf(source.exportSnapshot())
        val preview = mutableStateOf<TrackerBackup?>(null)
        val candidate = mutableStateOf("")
        val error = mutableStateOf("")
        // Checks the exported text. An empty error means it was accepted, and candidate then holds
        // the text that the target imports.
        restoreBackup(restoreText, preview, candidate, error)
        assertEquals("", error.value)
        val target = TrackerRepository(app, "backup-target")
        assertTrue(target.importJson(candidate.value).isSuccess)

        // Peptides are sorted by id because their stored order is not part of the comparison.
        assertEquals(source.peptides.first().sortedBy { it.id }, target.peptides.first().sortedBy { it.id })
        assertEquals(source.shots.first(), target.shots.first())
        assertEquals(source.weights.first(), target.weights.first())
        assertEquals(source.dailyLogs.first(), target.dailyLogs.first())
    }

    @Test fun reportHoldsTheRowsAndTheSpanOfAYear() {
        val today = LocalDate.now(zone)
        val shots = listOf(
            Shot("s1", "tirz", 2.5, "mg", ms(today.minusDays(365).atTime(9, 0)), "Abdomen", "", ""),
            Shot("s2", "tirz", 5.0, "mg", ms(today.minusDays(10).atTime(9, 0)), "Thigh", "", "")
        )
        val weights = listOf(WeightEntry("w1", 181.0, ms(today.minusDays(5).atTime(7, 0))))
        // The peptide filter holds only "tirz", which both shots use.
        val data = selectReportData(DefaultPeptides.all, shots, weights, emptyList(), setOf("tirz"), Int.MAX_VALUE)
        assertEquals("2 injections • 1 weight entry • 0 daily logs", data.summary.description())

        val html = buildReportHtml(data, ReportSections(), "All time")
        // The earliest shot is 365 days before today, and the report is expected to show this span
        // as "1 year 0 days".
        assertTrue(html.contains(">1 year 0 days<"))
        assertTrue(html.contains("Injection Log (2 injections)"))
        // Doses appear with two decimals and the unit attached.
        assertTrue(html.contains("2.50mg") && html.contains("5.00mg"))
        assertTrue(html.contains("181.0"))
    }
}
