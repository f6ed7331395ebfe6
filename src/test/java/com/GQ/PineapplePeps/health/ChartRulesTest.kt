/*
 * Checks the pure chart, schedule, dose-level and time-label helpers directly, with no Android
 * runtime. Each test builds small literal inputs, calls one helper family and compares exact
 * results. Timestamps are plain millisecond numbers, and the tests share only the hour constant,
 * so each can run alone and in any order.
 */
package com.GQ.PineapplePeps.health

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.util.DoseSchedule
import com.GQ.PineapplePeps.util.PkModel
import com.GQ.PineapplePeps.util.WeightChartShot
import com.GQ.PineapplePeps.util.WeightDoseContext
import com.GQ.PineapplePeps.util.buildDoseColoredWeightSegments
import com.GQ.PineapplePeps.util.chartTimeWindow
import com.GQ.PineapplePeps.util.deduplicateWeightEntries
import com.GQ.PineapplePeps.util.displayedWeightChange
import com.GQ.PineapplePeps.util.formatRelativeAge
import com.GQ.PineapplePeps.util.pannedChartOffset
import com.GQ.PineapplePeps.util.zoomedChartOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

class ChartRulesTest {
    /**
     * One hour in milliseconds, 60 × 60 × 1000, used to place shots relative to the modeled time.
     */
    private val hour = 3_600_000L

    @Test fun weightLineSplitsWhereTheDoseChanges() {
        val shots = listOf(
            WeightChartShot(1010, 2.5, "tirz"),
            WeightChartShot(1020, 2.5, "tirz"),
            WeightChartShot(1040, 5.0, "tirz"),
        )
        // The weights are passed newest first, yet the segments start at 1000, so the builder
        // orders points by time. The split weight lies on the line from 200 at 1000 to 190 at
        // 1100: 200 − 10 × 40/100 = 196.
        val segments = buildDoseColoredWeightSegments(listOf(1100L to 190.0, 1000L to 200.0), shots)
        // The shot at 1020 repeats the dose and does not split; the one at 1040 does, at 196 lbs.
        assertEquals(listOf(1000L to 1010L, 1010L to 1040L, 1040L to 1100L), segments.map { it.startMs to it.endMs })
        assertEquals(196.0, segments[1].endWeight, 1e-9)
        assertEquals(196.0, segments[2].startWeight, 1e-9)
        // The stretch before the first shot has no dose, hence null; each later segment carries
        // the dose in force from its start.
        assertEquals(listOf(null, WeightDoseContext("tirz", 2.5), WeightDoseContext("tirz", 5.0)), segments.map { it.doseContext })
    }

    @Test fun chartViewportStaysInsideTheRange() {
        // Scale 4 over 0..1000 shows 250; an offset past the end is pulled back to 750.
        val window = chartTimeWindow(0, 1000, 4f, 5000.0)
        assertEquals(750.0, window.startMs, 1e-9)
        assertEquals(1000.0, window.endMs, 1e-9)
        // Zooming to 2 about the middle keeps 500 under the anchor.
        assertEquals(250.0, zoomedChartOffset(0, 1000, 1f, 0.0, 2f, 0.5f), 1e-9)
        // 100 px of a 1000 px plot over a 500-wide window moves 50 earlier, never below 0.
        assertEquals(200.0, pannedChartOffset(0, 1000, 2f, 250.0, 100f, 1000f), 1e-9)
        // Here 20 − 50 would be −30, so the offset is clamped to the start of the range.
        assertEquals(0.0, pannedChartOffset(0, 1000, 2f, 20.0, 100f, 1000f), 1e-9)
    }

    @Test fun repeatedWeighInsKeepTheNewestOfARun() {
        val entries = listOf(0L, 100_000L, 200_000L).map { WeightEntry(it.toString(), 180.04, it + 1) } +
            WeightEntry("other", 181.0, 150_001)
        // The result is ordered newest first, and of the two older 180.04 entries below "other",
        // only "0" is kept.
        assertEquals(listOf("200000", "other", "0"), deduplicateWeightEntries(entries).map { it.id })
    }

    @Test fun weightChangeIsTheDifferenceOfTheShownLabels() {
        // 180.04 shows as 180.0 and 180.16 as 180.2, so the change reads 0.2.
        assertEquals(0.2, displayedWeightChange(180.04, 180.16), 1e-9)
    }

    @Test fun nextDoseFollowsTheFrequency() {
        // This zone has a spring-forward change inside the tested week, so a fixed 168-hour step
        // would land an hour off on the wall clock.
        val zone = ZoneId.of("America/New_York")
        // Surrounding spaces and capitals are accepted. The result is nullable, so the !! requires
        // this text to parse.
        val weekly = DoseSchedule.parse(" Weekly ")!!
        val anchor = LocalDateTime.of(2026, 3, 2, 9, 0).atZone(zone)
        // A week later at 10:00 the 9:00 dose has passed, so the next is the week after; the
        // calendar schedule keeps 9:00 across the clock change of March 8.
        assertEquals(LocalDateTime.of(2026, 3, 16, 9, 0).atZone(zone),
            weekly.nextAfter(anchor, LocalDateTime.of(2026, 3, 9, 10, 0).atZone(zone)))
        // One step from the anchor lands on the same weekday and local time a week on.
        assertEquals(LocalDateTime.of(2026, 3, 9, 9, 0).atZone(zone), weekly.advance(anchor))
        assertEquals(DoseSchedule(72, 3), DoseSchedule.parse("Every 3 days"))
        // A zero-day interval and text with no period both yield null instead of a schedule.
        assertNull(DoseSchedule.parse("every 0 days"))
        assertNull(DoseSchedule.parse("As needed"))
    }

    @Test fun modeledLevelsCountEachShotOnceInMilligrams() {
        val tirz = Peptide("tirz", "Tirzepatide", 5.0, "mg", "Weekly", 120.0, 24.0, "#E8A44B")
        val reta = Peptide("reta", "Retatrutide", 4.0, "mg", "Weekly", 144.0, 24.0, "#C86DBA")
        // A thousand hours past the epoch, so a shot 48 hours earlier still has a positive
        // timestamp.
        val now = 1_000 * hour
        fun shot(id: String, peptideId: String, dose: Double, unit: String, at: Long) =
            Shot(id, peptideId, dose, unit, at, "", "", "")
        // Baseline: a single 5 mg Tirzepatide shot two days before the modeled time.
        val mg = PkModel.calcModeledLevelSnapshotAt(listOf(tirz, reta), listOf(shot("a", "tirz", 5.0, "mg", now - 48 * hour)), now)
        // Each extra shot here must add nothing for the totals to match. 5000 mcg is the same 5
        // mg, the second "a" repeats an id, "b" lies after now, and "c" is in units rather than mg
        // or mcg.
        val same = PkModel.calcModeledLevelSnapshotAt(listOf(tirz, reta), listOf(
            shot("a", "tirz", 5000.0, "mcg", now - 48 * hour),
            shot("a", "tirz", 5000.0, "mcg", now - 48 * hour),
            shot("b", "tirz", 5.0, "mg", now + hour),
            shot("c", "tirz", 5.0, "units", now - hour),
        ), now)
        assertEquals(mg.tirzepatideMgEstimate, same.tirzepatideMgEstimate, 1e-12)
        assertEquals(0.0, mg.retatrutideMgEstimate, 0.0)
        // With no Retatrutide shots, the combined figure is exactly the Tirzepatide one.
        assertEquals(mg.tirzepatideMgEstimate, mg.combinedMgEstimate, 0.0)
        // Retatrutide's plasma estimate: 4 mg at 24 h is about 418 ng/mL.
        assertEquals(418.0, PkModel.retatrutidePlasmaConcentrationNgMl(4.0, 24.0), 1.0)
    }

    @Test fun relativeAgeCountsCalendarDays() {
        val zone = ZoneOffset.UTC
        // Gives epoch milliseconds for a January 2026 day and time in the given zone.
        fun at(day: Int, h: Int, m: Int) = LocalDateTime.of(2026, 1, day, h, m).toInstant(zone).toEpochMilli()
        // The times are only 20 minutes apart but cross midnight, so the label counts a calendar
        // day.
        assertEquals("1d ago", formatRelativeAge(at(1, 23, 50), at(2, 0, 10), zone))
        // 90 minutes on the same day rounds down to one hour.
        assertEquals("1h ago", formatRelativeAge(at(2, 0, 10), at(2, 1, 40), zone))
        assertEquals("just now", formatRelativeAge(at(2, 1, 40), at(2, 1, 41), zone))
        // A timestamp after "now" also reads as just now rather than as a negative age.
        assertEquals("just now", formatRelativeAge(at(2, 2, 0), at(2, 1, 0), zone))
    }
}
