/*
 * Builds one self-contained HTML report string from peptide, injection, weight and daily-log
 * lists. generate first rejects oversized inputs, then trims and filters every record to the
 * window from the start of 1 Jan 1900 up to nowMs. It derives summary numbers from the cleaned
 * lists and hands them to three SVG chart builders and several small formatting helpers. Finally
 * it joins the HTML blocks that the ReportSections flags switch on. The object holds no mutable
 * state, so each call depends only on its arguments. Text written by the user passes through
 * safeText and then htmlEscaped before it goes into the markup.
 */
package com.GQ.PineapplePeps.util

import androidx.compose.ui.graphics.toArgb
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.sanitized
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Builds a self-contained HTML report with inline SVG charts.
 */
object ReportGenerator {
    /**
     * Weight entries whose id starts with this prefix are counted for the "from Health Connect"
     * note in the scope summary.
     */
    private const val HEALTH_CONNECT_WEIGHT_PREFIX = "health-connect:"
    private const val MAX_PEPTIDES = 100
    /**
     * Applies separately to shots, weights and daily logs; generate throws
     * IllegalArgumentException above it rather than truncating.
     */
    private const val MAX_INPUT_RECORDS = 20_000
    /**
     * Caps the rows in the injection log, and also caps how many of each peptide's latest shots
     * are passed to the curve model.
     */
    private const val MAX_SHOT_LOG_ROWS = 2_000
    /**
     * safeText cuts trimmed text to this many characters.
     */
    private const val MAX_TEXT_LENGTH = 500
    /**
     * Upper bound on weight-chart points after downsampling.
     */
    private const val MAX_CHART_POINTS = 1_200
    /**
     * Caps points per modeled curve and sets the curve step, which is the window span divided into
     * 999 intervals.
     */
    private const val MAX_CURVE_POINTS = 1_000
    private const val MAX_CURVE_PEPTIDES = 12
    /**
     * The modeled chart's window never starts more than 3,650 days before now, whatever
     * rangeStartMs says.
     */
    private const val MAX_HISTORY_DAYS = 3_650L
    /**
     * A fixed 24-hour day; chart arithmetic does not adjust for daylight-saving shifts.
     */
    private const val MILLIS_PER_DAY = 86_400_000L

    /**
     * Returns the complete HTML document, or throws IllegalArgumentException from require when a
     * list is too large. shots drives the tables, stats and most charts. modelHistory, which
     * defaults to shots, feeds only the modeled-level snapshot and curve, so a caller can model
     * doses from before the displayed range. rangeStartMs affects only the modeled chart's window
     * start. nowMs and zone are parameters, so a caller that fixes them gets the same output for
     * the same data.
     */
    fun generate(
        peptides: List<Peptide>,
        shots:    List<Shot>,
        weights:  List<WeightEntry>,
        dailyLogs: List<DailyLog>,
        sections: ReportSections = ReportSections(),
        scopeLabel: String? = null,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        modelHistory: List<Shot> = shots,
        rangeStartMs: Long? = null
    ): String {
        // The size checks run before any filtering, so records that are dropped later still count
        // toward the limits.
        require(peptides.size <= MAX_PEPTIDES) { "This report supports up to $MAX_PEPTIDES peptides at a time." }
        require(shots.size <= MAX_INPUT_RECORDS) { "This report contains too many injections. Choose a shorter date range." }
        require(weights.size <= MAX_INPUT_RECORDS) { "This report contains too many weight entries. Choose a shorter date range." }
        require(dailyLogs.size <= MAX_INPUT_RECORDS) { "This report contains too many daily logs. Choose a shorter date range." }

        // A negative clock value is clamped to the epoch, and reportDate is that instant's
        // calendar date in zone.
        val reportNow = nowMs.coerceAtLeast(0L)
        val reportDate = Instant.ofEpochMilli(reportNow).atZone(zone).toLocalDate()
        // Records earlier than this date's start of day in zone are dropped. Shots, weights and
        // model history are compared by timestamp, and logs are compared by date.
        val minimumReportDate = LocalDate.of(1900, 1, 1)
        val minimumTimestamp = minimumReportDate.atStartOfDay(zone).toInstant().toEpochMilli()

        // Sanitize inputs and drop records outside the report window.
        val peptideList = peptides.asSequence()
            .filter { it.id.isNotBlank() }
            .map { peptide ->
                peptide.sanitized().copy(
                    name = safeText(peptide.name, "Peptide"),
                    unit = safeText(peptide.unit, "mg"),
                    frequency = safeText(peptide.frequency, "As needed")
                )
            }
            .distinctBy { it.id }
            .toList()
        // peptideList contains no blank ids and keeps only the first peptide for each id. Any shot
        // whose peptideId is not in this set is left out of the report.
        val peptideIds = peptideList.mapTo(mutableSetOf()) { it.id }
        // A shot must point to a kept peptide, fall inclusively between the 1900 bound and
        // reportNow, and have a finite, non-negative dose. Notes are blanked so they never reach
        // the output. The list is sorted oldest first, which later code relies on for first/last
        // and for taking the newest rows.
        val shotList = shots.asSequence()
            .filter { shot ->
                shot.peptideId in peptideIds &&
                    shot.timestampMs in minimumTimestamp..reportNow &&
                    shot.dose.isFinite() &&
                    shot.dose >= 0.0
            }
            .map { shot ->
                shot.copy(
                    unit = safeText(shot.unit, "mg"),
                    site = safeText(shot.site, ""),
                    sideEffects = safeText(shot.sideEffects, ""),
                    notes = ""
                )
            }
            .sortedBy { it.timestampMs }
            .toList()
        // Weights need a timestamp in the window and a finite positive value. Sorting oldest first
        // makes the first entry the start weight and the last the current weight.
        val weightList = weights.asSequence()
            .filter { entry ->
                entry.timestampMs in minimumTimestamp..reportNow &&
                    entry.weightLbs.isFinite() &&
                    entry.weightLbs > 0.0
            }
            .sortedBy { it.timestampMs }
            .toList()
        // LocalDate.parse accepts only ISO yyyy-MM-dd text; logs whose date does not parse are
        // dropped instead of failing the report.
        val logList = dailyLogs.asSequence()
            .mapNotNull { log ->
                val logDate = runCatching { LocalDate.parse(log.date) }.getOrNull()
                    ?: return@mapNotNull null
                // Both ends are inclusive, so logs dated 1 Jan 1900 or on reportDate are kept.
                if (logDate.isBefore(minimumReportDate) || logDate.isAfter(reportDate)) return@mapNotNull null
                // Negative or non-finite water and protein become 0, and negative calories become
                // 0, so those values later drop out of the averages. Notes are blanked as well.
                // Sorting by the raw date string is chronological because only padded ISO dates
                // survive parsing.
                log.copy(
                    waterOz = log.waterOz.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                    proteinG = log.proteinG.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                    caloriesKcal = log.caloriesKcal.coerceAtLeast(0),
                    notes = ""
                )
            }
            .sortedBy { it.date }
            .toList()
        // firstDate is the local date of the oldest shot, weight or log, or reportDate when all
        // three lists are empty. Parsing the log date again succeeds because only parsable dates
        // remain.
        val firstDate = listOfNotNull(
            shotList.firstOrNull()?.timestampMs,
            weightList.firstOrNull()?.timestampMs,
            logList.firstOrNull()?.let { log ->
                LocalDate.parse(log.date).atStartOfDay(zone).toInstant().toEpochMilli()
            }
        ).minOrNull()?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() } ?: reportDate
        // Clamped to at least 1, so a report whose data all falls on today reads "1 day" rather
        // than "0 days".
        val spanDays = ChronoUnit.DAYS.between(firstDate, reportDate).coerceAtLeast(1L)

        // ── Compute useful stats ──────────────────────────────────────────────
        val spanText = buildString {
            // Approximate breakdown using 365-day years and 30-day months. For 400 days: 1 year,
            // remainder 35 gives 1 month, and 5 days, so the text is "1 year 1 month 5 days".
            val years  = spanDays / 365
            val months = (spanDays % 365) / 30
            val days   = (spanDays % 365) % 30
            if (years  > 0) append("$years year${if (years > 1) "s" else ""} ")
            if (months > 0) append("$months month${if (months > 1) "s" else ""} ")
            // The day part is always appended, so 365 days reads "1 year 0 days".
            append("$days day${if (days == 1L) "" else "s"}")
        }.trim()

        val startWeight   = weightList.firstOrNull()?.weightLbs
        val currentWeight = weightList.lastOrNull()?.weightLbs
        // Positive means weight went down from the first entry to the last one; negative means a
        // gain.
        val totalLost = if (startWeight != null && currentWeight != null) startWeight - currentWeight else null
        // Loss per 7 days between the first and last weigh-ins. For example, 10 lbs over 35 days
        // gives 10 / 5 = 2.0. The value is null when all entries share one timestamp.
        val weeklyRate = if (weightList.size >= 2) {
            val elapsedDays = (weightList.last().timestampMs - weightList.first().timestampMs) / MILLIS_PER_DAY.toDouble()
            if (totalLost != null && elapsedDays > 0) totalLost / (elapsedDays / 7.0) else null
        } else null

        // Only the exact ids "tirz" and "reta" feed the level cards and the escalation chart.
        val tirz = peptideList.firstOrNull { it.id == "tirz" }
        val reta = peptideList.firstOrNull { it.id == "reta" }
        val tirzShots = shotList.filter { it.peptideId == "tirz" }
        val retaShots = shotList.filter { it.peptideId == "reta" }
        // Both peptides' shots merged into time order; the weight chart uses them to colour the
        // line by dose.
        val activeDoseEvents = (tirzShots + retaShots).sortedBy { it.timestampMs }
        // The same profile goes to the snapshot and to the curve, so the cards and the chart are
        // modeled alike.
        val modelProfile = PkModel.PatientPkProfile.Reference
        // Applies the same id, time-window and dose checks as shotList, but to modelHistory and
        // without rewriting any text fields.
        val modelHistoryList = modelHistory.filter { shot ->
            shot.peptideId in peptideIds &&
                shot.timestampMs in minimumTimestamp..reportNow &&
                shot.dose.isFinite() &&
                shot.dose >= 0.0
        }.sortedBy { it.timestampMs }
        // The snapshot is taken at reportNow, and only the tirz and reta peptides that exist are
        // passed to the model.
        val modeledLevels = PkModel.calcModeledLevelSnapshotAt(listOfNotNull(tirz, reta), modelHistoryList, reportNow, modelProfile)
        // Each estimate is shown only when its peptide is in the list, whatever the snapshot's
        // fields contain.
        val tirzMgEstimate = if (tirz != null) modeledLevels.tirzepatideMgEstimate else null
        val retaMgEstimate = if (reta != null) modeledLevels.retatrutideMgEstimate else null

        // Top side effects
        val sideEffectChips = shotList
            .flatMap { it.sideEffects.split(",").map { s -> s.trim() } }
            .filter { it.isNotEmpty() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(5)

        // Nutrition averages
        val logsByDate = logList.groupBy { it.date }
        // Produces one (calories, protein, water) total per distinct date, so several logs on the
        // same day add together.
        val dailyTotals = logsByDate.values.map { dayLogs ->
            Triple(
                dayLogs.sumOf { it.caloriesKcal.toDouble() },
                dayLogs.sumOf { it.proteinG },
                dayLogs.sumOf { it.waterOz }
            )
        }
        // Only days with a positive total for a metric count toward that metric's average, so a
        // day that logged only water does not pull calories toward zero. For example, 1800 and
        // 2100 kcal average to 1950.
        val avgCal     = averageOrNull(dailyTotals.map { it.first }.filter { it > 0 })?.roundToInt()
        val avgProtein = averageOrNull(dailyTotals.map { it.second }.filter { it > 0 })?.roundToInt()
        val avgWater   = averageOrNull(dailyTotals.map { it.third }.filter { it > 0 })?.roundToInt()

        // Date strings
        val dateFmt  = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
        // Locale.US fixes month abbreviations and AM/PM text regardless of the device locale.
        val timeFmt  = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

        // ── Build charts (SVG strings) ────────────────────────────────────────
        val weightChartSvg = if (sections.weightChart) buildWeightChartSvg(weightList, activeDoseEvents, zone) else ""
        // The modeled chart draws from modelHistoryList, not shotList, so it can include doses
        // outside the displayed range.
        val concChartSvg   = if (sections.concChart)
            buildModeledLevelChartSvg(peptideList, modelHistoryList, reportNow, zone, modelProfile, rangeStartMs)
        else ""
        // The escalation axis runs from firstDate to the end of reportDate.
        val escSvg         = if (sections.escalation) buildEscalationSvg(tirzShots, retaShots, firstDate, reportDate, zone) else ""

        // ── Build injection log rows ──────────────────────────────────────────
        val shotLogShots = shotList.takeLast(sections.shotLogLimit.takeIf { it != Int.MAX_VALUE }?.coerceIn(0, MAX_SHOT_LOG_ROWS) ?: MAX_SHOT_LOG_ROWS).asReversed()
        // Every user-supplied field is escaped; the date and time strings come from fixed
        // formatters and go in as they are.
        val shotRows = shotLogShots.joinToString("") { shot ->
            val peptide = peptideList.firstOrNull { it.id == shot.peptideId }
            val zdt     = Instant.ofEpochMilli(shot.timestampMs).atZone(zone)
            val dateStr = zdt.format(dateFmt)
            val timeStr = zdt.format(timeFmt)
            // When no peptide matches, the raw peptideId is shown instead.
            val pName   = htmlEscaped(peptide?.name ?: shot.peptideId)
            val doseStr = htmlEscaped("${number(shot.dose, 2)}${shot.unit}")
            // An empty site or side-effect text is shown as "-".
            val siteStr = htmlEscaped(shot.site.ifEmpty { "-" })
            val effStr  = htmlEscaped(shot.sideEffects.ifEmpty { "-" })
            """<tr><td>$dateStr</td><td>$timeStr</td><td>$pName</td>
               <td style="font-family:monospace">$doseStr</td>
               <td>$siteStr</td><td style="color:#D97706">$effStr</td></tr>"""
        }

        val hcCount = weightList.count { it.id.startsWith(HEALTH_CONNECT_WEIGHT_PREFIX) }
        val hcNote  = if (hcCount > 0) " ($hcCount from Health Connect)" else ""
        val dataScopeSummary = "${shotList.size} injections &middot; ${weightList.size} weight entries$hcNote &middot; " +
            "${logList.size} daily logs"
        // The scope label is trimmed and capped, a blank label counts as absent, and the rest is
        // escaped before being placed in the HTML.
        val safeScopeLabel = scopeLabel?.let { safeText(it, "") }?.takeIf { it.isNotEmpty() }?.let(::htmlEscaped)
        val medicationNames = peptideList.joinToString(", ") { htmlEscaped(it.name) }
        val reportStartLabel = firstDate.format(dateFmt)
        val reportEndLabel = reportDate.format(dateFmt)
        // Builds the scope box: an optional range line, the record counts, and the peptide names
        // when there are any.
        val scopeSummary = buildString {
            if (safeScopeLabel != null) append("<strong>Range:</strong> $safeScopeLabel<br/>")
            append("<strong>Included:</strong> $dataScopeSummary")
            if (medicationNames.isNotEmpty()) append("<br/><strong>Peptides:</strong> $medicationNames")
        }

        // ── Assemble full page HTML ──────────────────────────────────────────
        val statsBlock = if (sections.overview) """
            <h2>Overview</h2>
            <div class="stats-grid">
              <div class="stat"><div class="stat-val blue">${shotList.size}</div><div class="stat-lbl">Total injections</div></div>
              ${if (totalLost != null) """<div class="stat"><div class="stat-val green">${signedLoss(totalLost)} lbs</div><div class="stat-lbl">Total lost</div></div>""" else ""}
              ${if (weeklyRate != null) """<div class="stat"><div class="stat-val green">${signedLoss(weeklyRate)}</div><div class="stat-lbl">Avg lbs/week</div></div>""" else ""}
              ${if (currentWeight != null) """<div class="stat"><div class="stat-val">${number(currentWeight, 1)}</div><div class="stat-lbl">Current weight (lbs)</div></div>""" else ""}
            </div>
            ${if (weightList.size >= 2 && startWeight != null && currentWeight != null) """
            <div style="margin-top:12px;background:#f7f8fc;border-radius:10px;padding:14px 16px">
              <div style="display:flex;justify-content:space-between;font-size:12px;color:#6B7690;margin-bottom:6px">
                <span>Start: ${number(startWeight, 1)} lbs</span>
                ${if (totalLost != null && totalLost > 0) """<span style='color:#059669'>${signedLoss(totalLost)} lbs lost</span>""" else ""}
                <span>Now: ${number(currentWeight, 1)} lbs</span>
              </div>
              <div class="progress-bar">
                <div class="progress-fill" style="width:${if (startWeight > 0) ((startWeight - currentWeight) / startWeight * 100).coerceIn(0.0, 100.0).toInt() else 0}%;background:#059669"></div>
              </div>
            </div>""" else ""}
        """ else ""

        // Needs the levels flag and at least one of tirz or reta. activeLevelCard returns an empty
        // string for a missing peptide, so only one card may appear.
        val medsBlock = if (sections.levels && (tirz != null || reta != null)) """
            <hr class="divider"/>
            <h2>GLP-1 Modeled Levels</h2>
            <div class="model-guess">
              <div style="font-size:11px;font-weight:800;letter-spacing:0.05em">THIS IS A GUESS — a dose-history model, not literal drug remaining, a blood measurement, medication effect, or dosing guidance.</div>
              <div style="font-size:20px;font-weight:800;font-family:monospace;margin:2px 0">${modeledMg(modeledLevels.combinedMgEstimate)} mg est. total</div>
              <div style="font-size:11px">This conditional total adds a Tirzepatide estimate adjusted using its published 80% mean bioavailability to an unadjusted Retatrutide estimate. Retatrutide bioavailability is unpublished, so its estimate is equivalent to a 100% assumption. This is not physical drug mass, medication effect, potency, safety, or dosing guidance.</div>
            </div>
            <div class="med-grid">
              ${activeLevelCard(tirz, tirzMgEstimate, tirzShots, "#E8A44B", zone, dateFmt)}
              ${activeLevelCard(reta, retaMgEstimate, retaShots, "#C86DBA", zone, dateFmt)}
            </div>""" else ""

        // Each chart section also needs non-empty SVG, because the builders return an empty string
        // when there is too little data.
        val chartsBlock = """
            ${if (sections.weightChart && weightChartSvg.isNotEmpty()) """<hr class="divider"/><h2>Weight &amp; Injection History</h2><div class="chart-wrap">$weightChartSvg</div>""" else ""}
            ${if (sections.concChart && concChartSvg.isNotEmpty()) """<hr class="divider"/><h2>Modeled Level Guess</h2><div class="chart-wrap">$concChartSvg</div><div style="font-size:11px;color:#6B7690;margin-top:5px">Conditional dose-history guess in mg est. &middot; Tirzepatide uses published 80% mean bioavailability &middot; Retatrutide bioavailability is unpublished, so its estimate is unadjusted (equivalent to a 100% assumption) &middot; not physical drug mass, medication effect, or dosing guidance</div>""" else ""}
            ${if (sections.escalation && escSvg.isNotEmpty()) """<hr class="divider"/><h2>Dose Escalation Timeline</h2><div class="chart-wrap">$escSvg</div>""" else ""}
        """

        val sideEffectBlock = if (sections.sideEffects && sideEffectChips.isNotEmpty()) """
            <hr class="divider"/><h2>Top Side Effects</h2>
            <div class="fx-row">${sideEffectChips.joinToString("") { "<span class='fx-chip'>${htmlEscaped(it.key)} (${it.value})</span>" }}</div>
        """ else ""

        // Shown when any average exists. "Days logged" counts every distinct log date, including
        // days whose totals were all zero.
        val nutritionBlock = if (sections.nutrition && (avgCal != null || avgProtein != null || avgWater != null)) """
            <hr class="divider"/><h2>Nutrition Averages</h2>
            <div class="stats-grid">
              ${if (avgCal != null) """<div class='stat'><div class='stat-val warn'>$avgCal</div><div class='stat-lbl'>Avg calories/day</div></div>""" else ""}
              ${if (avgProtein != null) """<div class='stat'><div class='stat-val green'>${avgProtein} g</div><div class='stat-lbl'>Avg protein/day</div></div>""" else ""}
              ${if (avgWater != null) """<div class='stat'><div class='stat-val blue'>${avgWater} oz</div><div class='stat-lbl'>Avg water/day</div></div>""" else ""}
              <div class='stat'><div class='stat-val'>${dailyTotals.size}</div><div class='stat-lbl'>Days logged</div></div>
            </div>
        """ else ""

        // The heading adds "newest shown" only when the row cap hid some older shots.
        val shotLogBlock = if (sections.shotLog && shotLogShots.isNotEmpty()) """
            <hr class="divider"/>
            <h2>Injection Log (${shotLogShots.size} injections${if (shotList.size > shotLogShots.size) ", newest shown" else ""})</h2>
            <table>
              <thead><tr><th>Date</th><th>Time</th><th>Medication</th><th>Dose</th><th>Site</th><th>Side Effects</th></tr></thead>
              <tbody>$shotRows</tbody>
            </table>
        """ else ""

        // The template's first line has no indent, so trimIndent removes no indentation and mainly
        // drops the blank first and last lines.
        return """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1"/>
<style>
*{box-sizing:border-box;margin:0;padding:0}
body{font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif;color:#1a1a2e;background:#fff;padding:28px 32px;font-size:14px}
h1{font-size:26px;font-weight:800;color:#0A0C10;margin-bottom:4px}
h2{font-size:14px;font-weight:700;letter-spacing:0.05em;text-transform:uppercase;color:#6B7690;margin:22px 0 10px}
.sub{color:#6B7690;font-size:13px;margin-bottom:3px}
.scope{background:#f7f8fc;border-radius:10px;padding:10px 12px;margin-top:10px;color:#374151;font-size:12px;line-height:1.5}
.divider{border:none;border-top:1px solid #eee;margin:20px 0}
.stats-grid{display:grid;grid-template-columns:repeat(4,1fr);gap:12px}
.stat{background:#f7f8fc;border-radius:10px;padding:14px 16px}
.stat-val{font-size:20px;font-weight:800;font-family:monospace;line-height:1.1}
.stat-lbl{font-size:11px;color:#6B7690;margin-top:3px}
.green{color:#059669}.warn{color:#D97706}.blue{color:#0284C7}
.med-grid{display:grid;grid-template-columns:1fr 1fr;gap:12px}
.med-card{background:#f7f8fc;border-radius:10px;padding:14px 16px;border-left:4px solid}
.model-guess{background:#fff7ed;border:1px solid #fed7aa;border-radius:10px;padding:12px 14px;margin-bottom:10px;color:#7c2d12;line-height:1.45}
.chart-wrap{background:#f7f8fc;border-radius:12px;padding:16px;margin-bottom:4px}
.progress-bar{height:10px;border-radius:5px;background:#e5e7eb;margin-top:6px;overflow:hidden}
.progress-fill{height:100%;border-radius:5px}
table{width:100%;border-collapse:collapse;font-size:12px}
th{background:#f7f8fc;padding:7px 10px;text-align:left;font-size:10px;font-weight:700;letter-spacing:0.08em;text-transform:uppercase;color:#6B7690}
td{padding:6px 10px;border-bottom:1px solid #f0f2f7;vertical-align:top;overflow-wrap:anywhere}
tr:last-child td{border-bottom:none}
.fx-row{display:flex;gap:8px;flex-wrap:wrap}
.fx-chip{background:#FEF3C7;color:#92400E;padding:3px 9px;border-radius:12px;font-size:12px;font-weight:500}
.footer{margin-top:28px;font-size:11px;color:#9CA3AF;text-align:center;border-top:1px solid #eee;padding-top:14px}
@media print{body{padding:16px}}
</style>
</head>
<body>

<h1>&#127821; PineapplePeps Report</h1>
<p class="sub">$reportStartLabel &ndash; $reportEndLabel</p>
<p class="sub" style="font-weight:600;color:#374151">$spanText</p>
<div class="scope">
  $scopeSummary
</div>

<hr class="divider"/>
$statsBlock
$medsBlock
$chartsBlock
$sideEffectBlock
$nutritionBlock
$shotLogBlock

<div class="footer">
  Generated by PineapplePeps &middot; ${reportDate.format(dateFmt)}<br/>
  For informational purposes only &middot; Not medical advice
</div>
</body>
</html>
        """.trimIndent()
    }

    // ── SVG helpers ───────────────────────────────────────────────────────────

    private fun buildWeightChartSvg(weights: List<WeightEntry>, shots: List<Shot>, zone: ZoneId): String {
        // Points are passed through normalizeWeightChartPoints as (time, pounds) pairs, then
        // thinned to at most 1,200 by downsample.
        val pts = downsample(
            normalizeWeightChartPoints(weights.map { it.timestampMs to it.weightLbs }),
            MAX_CHART_POINTS
        )
        // A line needs two points, so with fewer the chart and its section are left out.
        if (pts.size < 2) return ""
        // Each shot becomes a time, dose and peptide context used to pick the colours of segments
        // and dots.
        val doseContexts = shots.map { shot ->
            WeightChartShot(shot.timestampMs, shot.dose, shot.peptideId)
        }
        // The start and end points of each segment and its dose context come from
        // buildDoseColoredWeightSegments.
        val segments = buildDoseColoredWeightSegments(pts, doseContexts)

        val tMin = pts.first().first
        val tMax = pts.last().first
        // The weight axis is padded by 5 lbs at each end, so data from 180 to 200 is drawn on a
        // 175 to 205 axis.
        val wMin = (pts.minOf { it.second } - 5.0).toFloat()
        val wMax = (pts.maxOf { it.second } + 5.0).toFloat()
        val W = 700; val H = 200

        // Maps tMin to x = 50 and tMax to x = 684, which is W minus the 16-unit right margin.
        fun xScale(t: Double) = 50f + ((t - tMin) / (tMax - tMin) * (W - 66f)).toFloat()
        // SVG y grows downward, so wMin maps to 16 + 156 = 172 and wMax to 16.
        fun yScale(w: Float) = 16f + (H - 44f) - (w - wMin) / (wMax - wMin) * (H - 44f)

        // Four gridlines at 0, 1/3, 2/3 and all of the padded range, each labelled with the
        // rounded weight.
        val yTicks = (0..3).map { i ->
            val v = wMin + (wMax - wMin) * i / 3f
            """<line x1="50.0" y1="${number(yScale(v), 1)}" x2="${W - 16f}" y2="${number(yScale(v), 1)}" stroke="#E5E7EB" stroke-width="1"/>
<text x="${50f - 4f}" y="${number(yScale(v) + 4f, 1)}" text-anchor="end" font-size="10" fill="#9CA3AF">${v.roundToInt()}</text>"""
        }.joinToString("")

        // Each segment is coloured by its dose context; weightDoseColor uses its fallback colour
        // when there is no context.
        val lines = segments.joinToString("\n") { segment ->
            val colorHex = weightDoseColor(segment.doseContext?.peptideId, segment.doseContext?.dose)
            """<line x1="${number(xScale(segment.startMs.toDouble()), 1)}" y1="${number(yScale(segment.startWeight.toFloat()), 1)}" x2="${number(xScale(segment.endMs.toDouble()), 1)}" y2="${number(yScale(segment.endWeight.toFloat()), 1)}" stroke="$colorHex" stroke-width="3" stroke-linecap="round"/>"""
        }

        // Each point is drawn as a coloured disc with a small white centre, coloured by the dose
        // context at its own time.
        val dots = pts.joinToString("\n") { (t, w) ->
            val ctx = weightDoseContextAt(t, doseContexts)
            val colorHex = weightDoseColor(ctx?.peptideId, ctx?.dose)
            """<circle cx="${number(xScale(t.toDouble()), 1)}" cy="${number(yScale(w.toFloat()), 1)}" r="6" fill="$colorHex"/><circle cx="${number(xScale(t.toDouble()), 1)}" cy="${number(yScale(w.toFloat()), 1)}" r="2.5" fill="white"/>"""
        }

        // Five labels at 0%, 25%, 50%, 75% and 100% of the time span. Each shows the first three
        // letters of the month enum name and the last two year digits, so JANUARY becomes JAN.
        val xLabels = (0..4).map { i ->
            val t = tMin + (tMax - tMin).toDouble() * i / 4.0
            val ld = Instant.ofEpochMilli(t.toLong()).atZone(zone).toLocalDate()
            "<text x=\"${number(xScale(t), 1)}\" y=\"${H - 5f}\" text-anchor=\"middle\" font-size=\"10\" fill=\"#9CA3AF\">" +
            "${ld.month.name.take(3)} ${ld.year.toString().takeLast(2)}</text>"
        }.joinToString("")

        return """<svg viewBox="0 0 $W $H" xmlns="http://www.w3.org/2000/svg" style="width:100%;max-height:200px">
$yTicks
$lines
$dots
$xLabels
</svg>"""
    }

    /**
     * Draws one modeled-level curve per tirz or reta peptide that has shots in the model history.
     * The window runs from rangeStartMs, or from a day before the earliest shot, to 14 days past
     * now, and a dashed line marks now. It returns an empty string when there is nothing to plot.
     */
    private fun buildModeledLevelChartSvg(
        peptides: List<Peptide>, shots: List<Shot>, nowMs: Long, zone: ZoneId,
        patient: PkModel.PatientPkProfile, rangeStartMs: Long?
    ): String {
        // Ids are matched case-insensitively here, and a peptide with no shots is skipped.
        val active = peptides.filter { it.id.lowercase() in setOf("tirz", "reta") && shots.any { s -> s.peptideId == it.id } }.take(MAX_CURVE_PEPTIDES)
        if (active.isEmpty()) return ""

        val activeIds = active.mapTo(mutableSetOf()) { it.id }
        val earliest = shots.filter { it.peptideId in activeIds }.minOfOrNull { it.timestampMs } ?: return ""
        // Without rangeStartMs the window starts one day before the earliest shot, and it is never
        // earlier than 3,650 days before now. With a first shot 30 days ago, the window starts 31
        // days ago.
        val windowStart = maxOf(rangeStartMs ?: (earliest - MILLIS_PER_DAY), nowMs - (MAX_HISTORY_DAYS * MILLIS_PER_DAY))
        // The window extends 14 days past now, so the curve continues beyond the Now marker.
        val windowEnd = nowMs + (14L * MILLIS_PER_DAY)
        // Returns nothing when rangeStartMs lies 14 or more days in the future.
        if (windowEnd <= windowStart) return ""
        val totalSpan = windowEnd - windowStart
        val minimumStepMs = MILLIS_PER_DAY / 24
        // The step is the span divided by 999 and rounded up, but never less than one hour. A
        // 30-day window gives about 2.59 million ms, so it rises to one hour and yields 720 steps.
        // A 379-day window gives about 32.78 million ms, roughly 9.1 hours.
        val curveStepMs = ceil(totalSpan / (MAX_CURVE_POINTS - 1).toDouble())
            .toLong()
            .coerceAtLeast(minimumStepMs)
        // The model curve takes its step in hours.
        val stepHours = curveStepMs / 3_600_000.0

        // Each peptide gets its latest 2,000 shots. The curve is capped at 1,000 points, and
        // non-finite or negative values are drawn as 0.
        val curveData = active.associateWith { p ->
            val medShots = shots.filter { it.peptideId == p.id }.takeLast(MAX_SHOT_LOG_ROWS)
            PkModel.generateModeledLevelCurve(p, medShots, windowStart, windowEnd, stepHours, patient)
                .take(MAX_CURVE_POINTS)
                .map { it.first to (it.second.takeIf(Double::isFinite)?.coerceAtLeast(0.0)?.toFloat() ?: 0f) }
        }
        // The highest value across all curves sets the scale; if every curve is empty there is no
        // chart.
        val maxVal = curveData.values.flatten().maxOfOrNull { it.second } ?: return ""
        // The floor of 0.01 keeps y() from dividing by zero when every value is 0.
        val maxV = maxVal.coerceAtLeast(0.01f)
        val W = 700; val H = 160

        fun x(t: Long) = 50f + ((t - windowStart).toDouble() / totalSpan * (W - 66f)).toFloat()
        // A value of 0 maps to y = 136 and maxV maps to y = 16.
        fun y(v: Float) = 16f + (H - 40f) - (v / maxV) * (H - 40f)

        // Each curve becomes one SVG path, with M for the first point and L for each later one.
        val paths = active.joinToString("\n") { p ->
            val pts = curveData[p] ?: return@joinToString ""
            val d = pts.mapIndexed { i, (t, v) ->
                val xx = x(t); val yy = y(v)
                "${if (i == 0) "M" else "L"}${number(xx, 1)} ${number(yy, 1)}"
            }.joinToString(" ")
            "<path d=\"$d\" fill=\"none\" stroke=\"${p.colorHex}\" stroke-width=\"2\" stroke-linejoin=\"round\"/>"
        }

        // Three axis labels are drawn: maxV at the top, half of maxV in the middle, and 0 at the
        // baseline.
        val yLabels = """<text x="${50f - 5f}" y="${16f + 3f}" text-anchor="end" font-size="8" fill="#9CA3AF">${number(maxV.toDouble(), 1)}</text>
<text x="${50f - 5f}" y="${16f + (H - 40f) / 2f + 3f}" text-anchor="end" font-size="8" fill="#9CA3AF">${number(maxV.toDouble() / 2.0, 1)}</text>
<text x="${50f - 5f}" y="${16f + (H - 40f)}" text-anchor="end" font-size="8" fill="#9CA3AF">0</text>"""

        // Six labels spaced evenly across the window; the position uses Long division, so it
        // rounds down to the millisecond.
        val xLabels = (0..5).map { i ->
            val t = windowStart + totalSpan * i / 5L
            val ld = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
            "<text x=\"${number(x(t), 1)}\" y=\"${H - 5f}\" text-anchor=\"middle\" font-size=\"9\" fill=\"#9CA3AF\">" +
            "${ld.month.name.take(3)} ${ld.dayOfMonth}</text>"
        }.joinToString("")

        // Legend entries are placed 130 units apart, starting at x = 50.
        val legend = active.mapIndexed { i, p ->
            val xx = 50f + i * 130
            """<rect x="$xx" y="4" width="12" height="4" rx="2" fill="${p.colorHex}"/><text x="${xx + 16f}" y="10" font-size="9" fill="#6B7690">${htmlEscaped(p.name)}</text>"""
        }.joinToString("\n")

        // The Now line is drawn at x(nowMs), which sits 14 days before the right edge because of
        // windowEnd.
        val nowX = x(nowMs)
        return """<svg viewBox="0 0 $W $H" xmlns="http://www.w3.org/2000/svg" style="width:100%;max-height:160px">
<line x1="50.0" y1="16.0" x2="${W - 16f}" y2="16.0" stroke="#E5E7EB" stroke-width="0.5"/>
<line x1="50.0" y1="${16f + (H - 40f) / 2f}" x2="${W - 16f}" y2="${16f + (H - 40f) / 2f}" stroke="#E5E7EB" stroke-width="0.5"/>
$yLabels
<text x="4" y="10" font-size="8" fill="#9CA3AF">mg est.</text>
$paths
<line x1="${number(nowX, 1)}" y1="16.0" x2="${number(nowX, 1)}" y2="${16f+(H-40f)}" stroke="#6B7690" stroke-width="1" stroke-dasharray="4 3"/>
<text x="${number(nowX, 1)}" y="14.0" text-anchor="middle" font-size="8" fill="#9CA3AF">Now</text>
$xLabels
$legend
</svg>"""
    }

    /**
     * One point on the escalation timeline, where a peptide's first dose or a changed dose
     * appears, with the unit shown beside it.
     */
    private data class DoseEvent(val timestampMs: Long, val peptideId: String, val dose: Double, val unit: String)

    /**
     * Draws two lanes, one for tirz and one for reta. It marks each first or changed dose with its
     * amount and faintly links each peptide's marks.
     */
    private fun buildEscalationSvg(
        tirzShots: List<Shot>, retaShots: List<Shot>,
        firstDate: LocalDate, today: LocalDate, zone: ZoneId
    ): String {
        val all = (tirzShots + retaShots).sortedBy { it.timestampMs }
        /**
         * At least two shots across both peptides are needed for any timeline.
         */
        if (all.size < 2) return ""

        // One event wherever a peptide's dose is newly started or changed, in time order.
        val doseEvents = mutableListOf<DoseEvent>()
        /**
         * These start as null, so each peptide's first shot always adds an event. The doses are
         * compared exactly: a tirz sequence of 2.5, 2.5, 5.0, 5.0, 7.5 adds three events.
         */
        var lastTirzDose: Double? = null
        var lastRetaDose: Double? = null
        all.forEach { shot ->
            when (shot.peptideId) {
                "tirz" -> if (shot.dose != lastTirzDose) {
                    doseEvents.add(DoseEvent(shot.timestampMs, "tirz", shot.dose, shot.unit))
                    lastTirzDose = shot.dose
                }
                "reta" -> if (shot.dose != lastRetaDose) {
                    doseEvents.add(DoseEvent(shot.timestampMs, "reta", shot.dose, shot.unit))
                    lastRetaDose = shot.dose
                }
            }
        }
        if (doseEvents.isEmpty()) return ""

        /**
         * The axis runs from midnight of firstDate to midnight after today, so shots taken later
         * today still fall inside it. The span is at least 1 ms.
         */
        val t0 = firstDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val t1 = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val tSpan = (t1 - t0).coerceAtLeast(1L)
        val W = 700; val H = 80
        /**
         * The axis begins at x = 90, leaving room for the lane names on the left, and ends at 684.
         */
        fun x(t: Long) = 90f + ((t - t0).toDouble() / tSpan * (W - 106f)).toFloat()
        val tirzY = 20f
        val retaY = tirzY + 28f

        /**
         * Joins one peptide's event marks with a faint line; with fewer than two events there is
         * nothing to join.
         */
        fun escLineFor(peptideId: String, y: Float, color: String): String {
            val events = doseEvents.filter { it.peptideId == peptideId }
            if (events.size < 2) return ""
            val d = events.mapIndexed { i, event ->
                val xx = x(event.timestampMs)
                "${if (i == 0) "M" else "L"}${number(xx, 1)} $y"
            }.joinToString(" ")

            return """<path d="$d" fill="none" stroke="$color" stroke-width="1.5" opacity="0.4"/>"""
        }

        /**
         * Each event gets a dot in its lane with the dose and the escaped unit written above it.
         */
        val eventMarks = doseEvents.joinToString("\n") { e ->
            val xx = x(e.timestampMs)
            val y = if (e.peptideId == "tirz") tirzY else retaY
            val c = if (e.peptideId == "tirz") "#E8A44B" else "#C86DBA"
            """<circle cx="${number(xx, 1)}" cy="$y" r="5" fill="$c" stroke="white" stroke-width="1.5"/>
<text x="${number(xx, 1)}" y="${y - 8f}" text-anchor="middle" font-size="9" fill="$c">${number(e.dose, 2)}${htmlEscaped(e.unit)}</text>"""
        }

        return """<svg viewBox="0 0 $W $H" xmlns="http://www.w3.org/2000/svg" style="width:100%;max-height:80px">
<text x="8" y="${tirzY + 3f}" font-size="9" fill="#E8A44B" font-weight="600">Tirzepatide</text>
<text x="8" y="${retaY + 3f}" font-size="9" fill="#C86DBA" font-weight="600">Retatrutide</text>
${escLineFor("tirz", tirzY, "#E8A44B")}
${escLineFor("reta", retaY, "#C86DBA")}
$eventMarks
</svg>"""
    }

    /**
     * Trims the value, cuts it to 500 characters, and returns the fallback when nothing is left.
     */
    private fun safeText(value: String, fallback: String): String {
        val clean = value.trim().take(MAX_TEXT_LENGTH)
        return clean.ifEmpty { fallback }
    }

    /**
     * Replaces &, <, >, " and ' with entities, so escaped text cannot close a tag or end a quoted
     * attribute.
     */
    private fun htmlEscaped(value: String): String = buildString(value.length) {
        value.forEach { c ->
            append(
                when (c) {
                    '&' -> "&amp;"
                    '<' -> "&lt;"
                    '>' -> "&gt;"
                    '"' -> "&quot;"
                    '\'' -> "&#39;"
                    else -> c.toString()
                }
            )
        }
    }

    /**
     * Renders one peptide's level card. It shows the modeled estimate, a bioavailability note, the
     * number of injections and the last dose, and returns an empty string when there is no peptide
     * or no finite estimate.
     */
    private fun activeLevelCard(
        peptide: Peptide?,
        mgEstimate: Double?,
        shots: List<Shot>,
        color: String,
        zone: ZoneId,
        dateFmt: DateTimeFormatter
    ): String {
        if (peptide == null || mgEstimate == null || !mgEstimate.isFinite()) return ""
        val last = shots.lastOrNull()
        // The id is compared case-insensitively, and any other id gets a generic note.
        val bioNote = when (peptide.id.lowercase()) {
            "tirz" -> "Uses the published 80% mean bioavailability."
            "reta" -> "Bioavailability is unpublished; unadjusted estimate (equivalent to a 100% assumption)."
            else -> "Dose-history model estimate."
        }
        // The last shot is taken from the list's end, which is the newest because the lists are
        // sorted oldest first.
        val lastStr = if (last != null) {
            val ld = Instant.ofEpochMilli(last.timestampMs).atZone(zone).format(dateFmt)
            "<div style='font-size:11px;color:#6B7690'>Last: ${number(last.dose, 2)}${htmlEscaped(last.unit)} on $ld</div>"
        } else ""
        return """<div class="med-card" style="border-color:$color">
    <div style="font-weight:700;font-size:15px;margin-bottom:4px">${htmlEscaped(peptide.name)}</div>
    <div style="font-size:24px;font-weight:800;font-family:monospace;color:$color">${modeledMg(mgEstimate)} mg est.</div>
    <div style="font-size:11px;color:#6B7690;margin-top:4px">Dose-history model guess &middot; not literal drug remaining</div>
    <div style="font-size:11px;color:#6B7690">$bioNote</div>
    <div style="font-size:11px;color:#6B7690">${shots.size} injections included</div>
    $lastStr
  </div>"""
    }

    /**
     * Returns values unchanged when they already fit. Otherwise it picks evenly spaced elements
     * and keeps both the first and the last. For 2,500 values and 1,200 points, the step is 2499 /
     * 1199 ≈ 2.084, and index 1199 maps to element 2499.
     */
    private fun <T> downsample(values: List<T>, maximumPoints: Int): List<T> {
        if (values.size <= maximumPoints) return values
        val step = (values.size - 1).toDouble() / (maximumPoints - 1).toDouble()
        return List(maximumPoints) { index -> values[(index * step).roundToInt()] }
    }

    /**
     * Returns null for an empty list or a non-finite mean.
     */
    private fun averageOrNull(values: List<Double>): Double? =
        values.takeIf(List<Double>::isNotEmpty)?.average()?.takeIf { it.isFinite() }

    /**
     * Locale.US keeps a dot as the decimal separator, so numbers inside SVG attributes stay valid.
     */
    private fun number(value: Number, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value.toDouble())

    /**
     * Values strictly between 0 and 1 get two decimals, so 0.456 shows as "0.46"; all others get
     * one, so 12.34 shows as "12.3".
     */
    private fun modeledMg(value: Double): String =
        number(value, if (value > 0.0 && value < 1.0) 2 else 1)

    /**
     * Reports loss as a minus sign and gain as a plus sign: 3.2 becomes "&minus;3.2" and -1.5
     * becomes "+1.5". Zero is shown with the minus sign.
     */
    private fun signedLoss(value: Double): String =
        if (value >= 0.0) "&minus;${number(value, 1)}" else "+${number(-value, 1)}"

    /**
     * Returns a fallback colour when there is no dose context. Otherwise it masks the ARGB integer
     * to its low 24 bits, so alpha is dropped and the result is a six-digit RGB hex string.
     */
    private fun weightDoseColor(peptideId: String?, dose: Double?): String {
        if (peptideId == null || dose == null) return "#6B7690"
        val color = DoseColors.forPeptide(peptideId, dose).toArgb()
        return String.format(Locale.US, "#%06X", color and 0x00FF_FFFF)
    }

}
