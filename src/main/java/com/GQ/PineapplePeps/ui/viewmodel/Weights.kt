/*
 * Merges manually entered weights with Health Connect weight metrics converted to WeightEntry,
 * then passes the combined list to deduplicateWeightEntries.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.util.deduplicateWeightEntries

internal fun weights(
    manualWeights: List<WeightEntry>,
    healthMetrics: List<HealthMetricEntry>
): List<WeightEntry> {
    // Only weight records with a value convert; the id gets a health-connect: prefix and notes
    // name the source, e.g. id 42 becomes health-connect:42.
    val healthWeights = healthMetrics
        .filter { it.recordType == "weight" && it.value != null }
        .map { metric ->
            WeightEntry(
                id = "health-connect:${metric.healthConnectId}",
                weightLbs = metric.value!!,
                timestampMs = metric.startTimeMs,
                notes = "Health Connect · ${metric.sourceName}",
                lastModifiedMs = metric.sourceLastModifiedMs
            )
        }
    return deduplicateWeightEntries(manualWeights + healthWeights)
}
