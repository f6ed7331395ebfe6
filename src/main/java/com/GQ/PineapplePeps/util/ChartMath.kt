/*
 * Maps a zoom scale and time offset to the visible slice of a weight chart, and turns weigh-ins
 * and shots into drawable data. The zoom and pan helpers find the current window through
 * chartTimeWindow and return a new offset clamped so the window stays inside the full range.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.WeightEntry
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Two minutes: the default window in which deduplicateWeightEntries merges equal tenth-pound
 * weights.
 */
const val WEIGHT_DEDUPE_WINDOW_MS = 120_000L
const val MAX_CHART_SCALE = 24f

/**
 * Duration is the full range divided by the clamped scale, and the offset is clamped to [0, full -
 * duration]. Example: range 0..1000 ms, scale 4 and offset 900 give duration 250 and window
 * 750..1000.
 */
fun chartTimeWindow(
    fullStartMs: Long,
    fullEndMs: Long,
    scale: Float,
    offsetMs: Double
): TimeWindow {
    val fullStart = minOf(fullStartMs, fullEndMs).toDouble()
    val fullDuration = (maxOf(fullStartMs, fullEndMs) - fullStart).coerceAtLeast(1.0)
    val duration = fullDuration / scale.coerceIn(1f, MAX_CHART_SCALE)
    val start = fullStart + offsetMs.coerceIn(0.0, (fullDuration - duration).coerceAtLeast(0.0))
    return TimeWindow(start, start + duration)
}

fun timeFraction(timestampMs: Double, window: TimeWindow): Float =
    ((timestampMs - window.startMs) / window.durationMs).toFloat()

/**
 * Keeps the anchored timestamp at its screen fraction while the scale changes. Example: range
 * 0..1000, old scale 1, offset 0 and anchor 0.5 put 500 under the anchor; at scale 2 the window is
 * 500 long, so the offset becomes 250.
 */
fun zoomedChartOffset(
    fullStartMs: Long,
    fullEndMs: Long,
    oldScale: Float,
    oldOffsetMs: Double,
    newScale: Float,
    oldAnchorFraction: Float,
    newAnchorFraction: Float = oldAnchorFraction
): Double {
    val fullStart = fullStartMs.toDouble()
    val fullDuration = (fullEndMs - fullStart).coerceAtLeast(1.0)
    val oldWindow = chartTimeWindow(fullStartMs, fullEndMs, oldScale, oldOffsetMs)
    val newWindowDuration = fullDuration / newScale.coerceIn(1f, MAX_CHART_SCALE)
    val anchorTimestamp = oldWindow.startMs +
        oldAnchorFraction.coerceIn(0f, 1f) * oldWindow.durationMs
    return (anchorTimestamp - newAnchorFraction.coerceIn(0f, 1f) * newWindowDuration - fullStart)
        .coerceIn(0.0, (fullDuration - newWindowDuration).coerceAtLeast(0.0))
}

/**
 * Drag pixels become time by their share of the plot width, and a positive delta shows earlier
 * data. Example: window 250 ms, plot 500 px and delta 100 px lower the offset by 50 ms.
 */
fun pannedChartOffset(
    fullStartMs: Long,
    fullEndMs: Long,
    scale: Float,
    oldOffsetMs: Double,
    deltaPx: Float,
    plotWidthPx: Float
): Double {
    val window = chartTimeWindow(fullStartMs, fullEndMs, scale, oldOffsetMs)
    val maxOffset = ((fullEndMs.toDouble() - fullStartMs).coerceAtLeast(1.0) - window.durationMs)
        .coerceAtLeast(0.0)
    return (oldOffsetMs - (deltaPx.toDouble() / plotWidthPx.coerceAtLeast(1f)) * window.durationMs)
        .coerceIn(0.0, maxOffset)
}

/**
 * Sorting before distinctBy keeps, for equal timestamps, the entry that comes first in the input,
 * since sortedBy is stable.
 */
fun normalizeWeightChartPoints(points: List<Pair<Long, Double>>): List<Pair<Long, Double>> =
    points.asSequence()
        .filter { (timestamp, weight) ->
            timestamp > 0L && weight.isFinite()
        }
        .sortedBy { it.first }
        .distinctBy { it.first }
        .toList()

/**
 * Return the dose used at a point in time, using the most recent record at or
 * before that instant. This keeps empty history and pre-injection points neutral.
 */
fun weightDoseContextAt(
    timestampMs: Long,
    shots: List<WeightChartShot>
): WeightDoseContext? = shots.asSequence()
    .filter { shot ->
        shot.timestampMs > 0L &&
            shot.timestampMs <= timestampMs &&
            shot.dose.isFinite() &&
            shot.peptideId.isNotBlank()
    }
    .maxByOrNull { it.timestampMs }
    ?.let { WeightDoseContext(it.peptideId, it.dose) }

/**
 * Build continuous line pieces colored by the dose active on each piece of the
 * line. A dose change occurring between two weigh-ins is interpolated onto the
 * recorded weight segment, so the line remains visually continuous.
 */
fun buildDoseColoredWeightSegments(
    points: List<Pair<Long, Double>>,
    shots: List<WeightChartShot>
): List<WeightLineSegment> {
    val sortedPoints = normalizeWeightChartPoints(points)
    if (sortedPoints.size < 2) return emptyList()

    val sortedShots = shots.asSequence()
        .filter { shot ->
            shot.timestampMs > 0L &&
                shot.dose.isFinite() &&
                shot.peptideId.isNotBlank()
        }
        .sortedBy { it.timestampMs }
        .toList()

    val result = mutableListOf<WeightLineSegment>()
    var shotIndex = 0
    var activeDose: WeightDoseContext? = null

    sortedPoints.zipWithNext().forEach { (start, end) ->
        val (startTime, startWeight) = start
        val (endTime, endWeight) = end
        if (endTime <= startTime) return@forEach

        // Consumes shots at or before the pair's start, and the latest of them sets the starting
        // dose.
        while (shotIndex < sortedShots.size && sortedShots[shotIndex].timestampMs <= startTime) {
            val shot = sortedShots[shotIndex]
            activeDose = WeightDoseContext(shot.peptideId, shot.dose)
            shotIndex++
        }

        var segmentStartTime = startTime
        var segmentStartWeight = startWeight

        // Only shots strictly inside the pair split it; one at endTime waits for the next pair.
        while (shotIndex < sortedShots.size && sortedShots[shotIndex].timestampMs < endTime) {
            val shot = sortedShots[shotIndex]
            val nextDose = WeightDoseContext(shot.peptideId, shot.dose)
            // Same-dose shots, and a second shot at the last split's instant, only update the
            // dose, so no zero-length piece is emitted.
            if (nextDose != activeDose && shot.timestampMs > segmentStartTime) {
                // The split weight is linear: points (0, 200) and (100, 190) with a shot at 25
                // give progress 0.25 and weight 197.5.
                val progress = ((shot.timestampMs - startTime).toDouble() / (endTime - startTime))
                    .coerceIn(0.0, 1.0)
                val interpolatedWeight = startWeight + (endWeight - startWeight) * progress
                result += WeightLineSegment(
                    startMs = segmentStartTime,
                    startWeight = segmentStartWeight,
                    endMs = shot.timestampMs,
                    endWeight = interpolatedWeight,
                    doseContext = activeDose
                )
                segmentStartTime = shot.timestampMs
                segmentStartWeight = interpolatedWeight
            }
            shotIndex++
            activeDose = nextDose
        }

        result += WeightLineSegment(
            startMs = segmentStartTime,
            startWeight = segmentStartWeight,
            endMs = endTime,
            endWeight = endWeight,
            doseContext = activeDose
        )
    }

    return result
}

/**
 * Drops entries whose weight (to a tenth of a pound) matches a newer kept entry
 * recorded within [windowMs] of it.
 */
fun deduplicateWeightEntries(
    entries: List<WeightEntry>,
    windowMs: Long = WEIGHT_DEDUPE_WINDOW_MS
): List<WeightEntry> {
    val acceptedByTenthPound = mutableMapOf<Int, Long>()
    // Entries are processed newest first and kept in that order, and the map holds the last kept
    // timestamp per tenth-pound key. Example: equal weights at 150 s, 60 s and 0 s give 150 s
    // kept, 60 s dropped, and 0 s kept because it is 150 s from the kept entry.
    return entries.sortedByDescending { it.timestampMs }.filter { entry ->
        if (!entry.weightLbs.isFinite() || entry.timestampMs <= 0L) return@filter true
        val tenthPound = (entry.weightLbs * 10.0).roundToInt()
        val previousTimestamp = acceptedByTenthPound[tenthPound]
        val duplicate = previousTimestamp != null &&
            abs(previousTimestamp - entry.timestampMs) <= windowMs
        if (!duplicate) acceptedByTenthPound[tenthPound] = entry.timestampMs
        !duplicate
    }
}

/** Chart endpoint difference aligned with the one-decimal labels on screen. */
fun displayedWeightChange(firstWeight: Double, lastWeight: Double): Double =
    ((lastWeight * 10.0).roundToInt() - (firstWeight * 10.0).roundToInt()) / 10.0
