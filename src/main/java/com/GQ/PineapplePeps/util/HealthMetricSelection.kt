/*
 * Filters health entries by blocked source packages and then handles each category separately. A
 * category with a usable preferred source keeps only that source's entries. Otherwise,
 * cross-source duplicates are removed according to record type. Both dedup helpers walk their
 * candidates in priority order and keep each one unless an already kept entry from a different
 * source matches it, so the sort order decides which duplicate survives. The result is sorted by
 * start time, newest first.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.HealthDataCategory
import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import kotlin.math.abs

/**
 * Selects the metrics that should be visible.
 *
 * The selection prefers the user's chosen source per category. If no usable
 * source is chosen, duplicates reported by different sources are removed per
 * record type (for example overlapping sleep sessions or matching body measurements).
 */
fun selectVisibleHealthMetrics(
    metrics: List<HealthMetricEntry>,
    preferredSources: Map<HealthDataCategory, String>,
    blockedSourcePackages: Set<String>
): List<HealthMetricEntry> {
    val eligibleMetrics = metrics.filter { it.sourcePackage !in blockedSourcePackages }
    // Entries with a null category are dropped entirely.
    return eligibleMetrics
        .groupBy { it.categoryType }
        .flatMap { (category, categoryMetrics) ->
            if (category == null) return@flatMap emptyList<HealthMetricEntry>()
            // A preferred source that is also blocked counts as no preference, so the category
            // falls through to deduplication.
            val preferredSource = preferredSources[category]?.takeIf { it !in blockedSourcePackages }

            val sourceQualifiedMetrics = if (preferredSource != null) {
                // Other sources in the category are dropped even when the preferred source has no
                // entries, which leaves the category empty.
                categoryMetrics.filter { it.sourcePackage == preferredSource }
            } else {
                categoryMetrics.groupBy { it.recordType }.flatMap { (recordType, typedMetrics) ->
                    when (recordType) {
                        "weight", "body_water", "bone_mass", "lean_mass", "body_fat" -> deduplicateScalarMetrics(typedMetrics)
                        "sleep", "exercise" -> deduplicateOverlappingSessions(typedMetrics)
                        else -> typedMetrics
                    }
                }
            }
            sourceQualifiedMetrics
        }
        .sortedByDescending { it.startTimeMs }
}

// When two sources report the same value in the same short window, we keep
// only the most recently modified one to avoid double counting.
private fun deduplicateScalarMetrics(metrics: List<HealthMetricEntry>): List<HealthMetricEntry> {
    val kept = mutableListOf<HealthMetricEntry>()
    // Sorting newest-modified first means the surviving duplicate is the most recently modified,
    // with ties broken by import time.
    metrics
        .sortedWith(compareByDescending<HealthMetricEntry> { it.sourceLastModifiedMs }.thenByDescending { it.importedAtMs })
        .forEach { candidate ->
            val duplicate = kept.any { existing ->
                existing.sourcePackage != candidate.sourcePackage &&
                    abs(existing.startTimeMs - candidate.startTimeMs) <= SCALAR_DUPLICATE_WINDOW_MS &&
                    valuesMatch(existing.value, candidate.value)
            }
            // Entries from the same source never count as duplicates of each other, so repeated
            // readings from one source all stay.
            if (!duplicate) kept += candidate
        }
    return kept
}

private fun valuesMatch(first: Double?, second: Double?): Boolean {
    if (first == null || second == null) return false
    // Values within 0.1 match, such as 70.05 and 70.12; a missing value never matches.
    return abs(first - second) < 0.1
}

// Sleep and exercise sessions can overlap heavily.
// We keep the richest (most detailed) and most recent session.
private fun deduplicateOverlappingSessions(metrics: List<HealthMetricEntry>): List<HealthMetricEntry> {
    val kept = mutableListOf<HealthMetricEntry>()
    // Richer details win first, then later modification, then longer duration.
    metrics
        .sortedWith(
            compareByDescending<HealthMetricEntry> { sessionDetailScore(it) }
                .thenByDescending { it.sourceLastModifiedMs }
                .thenByDescending { sessionDurationMs(it) }
        )
        .forEach { candidate ->
            val duplicate = kept.any { existing ->
                existing.sourcePackage != candidate.sourcePackage &&
                    overlapRatio(existing, candidate) >= SESSION_OVERLAP_THRESHOLD
            }
            if (!duplicate) kept += candidate
        }
    return kept
}

/**
 * Counts colons in the details JSON as a rough measure of how many fields it carries.
 */
private fun sessionDetailScore(metric: HealthMetricEntry): Int = metric.detailsJson.count { it == ':' }

private fun sessionDurationMs(metric: HealthMetricEntry): Long {
    // A missing end time gives a duration of 0.
    val end = metric.endTimeMs ?: metric.startTimeMs
    return (end - metric.startTimeMs).coerceAtLeast(0L)
}

private fun overlapRatio(first: HealthMetricEntry, second: HealthMetricEntry): Double {
    val firstStart = first.startTimeMs
    val secondStart = second.startTimeMs
    // Sessions without an end time have zero overlap, so they are always kept.
    val firstEnd = first.endTimeMs ?: return 0.0
    val secondEnd = second.endTimeMs ?: return 0.0
    val shorterDuration = minOf(sessionDurationMs(first), sessionDurationMs(second))
    if (shorterDuration <= 0L) return 0.0
    val overlap = (minOf(firstEnd, secondEnd) - maxOf(firstStart, secondStart)).coerceAtLeast(0L)
    // Overlap is measured against the shorter session: a 60-minute nap inside an 8-hour night
    // gives 60/60 = 1.0.
    return overlap.toDouble() / shorterDuration.toDouble()
}

/**
 * A session from another source that covers at least 80% of the shorter session counts as a
 * duplicate.
 */
private const val SESSION_OVERLAP_THRESHOLD = 0.80
/**
 * Two minutes, in milliseconds.
 */
private const val SCALAR_DUPLICATE_WINDOW_MS = 2 * 60 * 1000L
