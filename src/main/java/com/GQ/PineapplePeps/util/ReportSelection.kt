/*
 * Narrows peptides, shots, weights and daily logs to the selected peptide ids and to a window of
 * rangeDays ending at nowMs, then packs them with their counts into SelectedReportData. A
 * rangeDays of Int.MAX_VALUE means all time, starting at the start of EARLIEST_REPORT_DATE in
 * zoneId. Shots and weights are checked by epoch timestamp and must hold finite values. Daily logs
 * are checked by their parsed calendar date. A second shot list keeps the full history since the
 * earliest date.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal fun selectReportData(
    peptides: List<Peptide>,
    shots: List<Shot>,
    weights: List<WeightEntry>,
    dailyLogs: List<DailyLog>,
    selectedPeptideIds: Set<String>,
    rangeDays: Int,
    nowMs: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault()
): SelectedReportData {
    val isAllTime = rangeDays == Int.MAX_VALUE
    val earliestDate = EARLIEST_REPORT_DATE
    val earliestMs = earliestDate
        .atStartOfDay(zoneId)
        .toInstant()
        .toEpochMilli()
    val startMs = if (isAllTime) {
        earliestMs
    } else {
        // For example, rangeDays = 7 gives startMs = nowMs - 604,800,000. A negative rangeDays
        // becomes 0, so the window holds only entries stamped exactly at nowMs. The multiplication
        // is done in Long, and any start before 1900 is raised to earliestMs.
        earliestMs.coerceAtLeast(nowMs - rangeDays.coerceAtLeast(0) * MILLIS_PER_DAY)
    }
    val rangeStartDate = if (isAllTime) {
        earliestDate
    } else {
        // Logs are matched by day, so a log on the start date counts even if startMs falls later
        // that day.
        Instant.ofEpochMilli(startMs).atZone(zoneId).toLocalDate()
    }
    val todayDate = Instant.ofEpochMilli(nowMs).atZone(zoneId).toLocalDate()
    val filteredPeptides = peptides.filter { it.id in selectedPeptideIds }
    val filteredShots = shots.filter {
        // Both ends of the range are included. Entries stamped after nowMs are dropped.
        it.peptideId in selectedPeptideIds &&
            it.timestampMs in startMs..nowMs &&
            it.dose.isFinite() &&
            it.dose >= 0.0
    }
    val filteredWeights = weights.filter {
        it.timestampMs in startMs..nowMs &&
            it.weightLbs.isFinite() &&
            it.weightLbs > 0.0
    }
    val filteredLogs = dailyLogs.filter { log ->
        val date = runCatching { LocalDate.parse(log.date) }.getOrNull()
        date != null &&
            !date.isAfter(todayDate) &&
            (isAllTime || !date.isBefore(rangeStartDate))
    }
    val healthConnectWeightCount = filteredWeights.count { it.id.startsWith(HEALTH_CONNECT_WEIGHT_PREFIX) }

    // Uses the same validity rules as filteredShots, but the lower bound is always earliestMs
    // whatever rangeDays is.
    val modelHistoryShots = shots.filter {
        it.peptideId in selectedPeptideIds &&
            it.timestampMs in earliestMs..nowMs &&
            it.dose.isFinite() &&
            it.dose >= 0.0
    }

    return SelectedReportData(
        peptides = filteredPeptides,
        shots = filteredShots,
        weights = filteredWeights,
        dailyLogs = filteredLogs,
        summary = ReportContentSummary(
            injectionCount = filteredShots.size,
            weightCount = filteredWeights.size,
            healthConnectWeightCount = healthConnectWeightCount,
            dailyLogCount = filteredLogs.size
        ),
        modelHistory = modelHistoryShots,
        rangeStartMs = startMs
    )
}

private const val HEALTH_CONNECT_WEIGHT_PREFIX = "health-connect:"

/**
 * Equals 86,400,000.
 */
private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

private val EARLIEST_REPORT_DATE = LocalDate.of(1900, 1, 1)
