/*
 * Stores a day's intake figures as a daily log and an optional weight as its own entry, each under
 * a new random UUID.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.WeightEntry

import java.util.UUID

internal suspend fun saveDailyEntryAndWeight(
    model: TrackerViewModel,
    waterOz: Double,
    proteinG: Double,
    calories: Int,
    notes: String,
    date: String,
    weightLbs: Double?,
    weightTimestampMs: Long
) {
    // A day with zero water, protein and calories and blank notes writes no log; any single
    // positive value or non-blank note saves one.
    if (waterOz > 0 || proteinG > 0 || calories > 0 || notes.isNotBlank()) {
        model.repo.saveDailyLog(
            DailyLog(
                id = UUID.randomUUID().toString(),
                date = date,
                waterOz = waterOz,
                proteinG = proteinG,
                caloriesKcal = calories,
                notes = notes
            )
        )
    }

    // A null weight skips this; the notes also go onto the weight entry.
    weightLbs?.let { weight ->
        // The daily log keeps its date; the weight carries its own timestamp.
        model.repo.saveWeight(
            w = WeightEntry(
                id = UUID.randomUUID().toString(),
                weightLbs = weight,
                timestampMs = weightTimestampMs,
                notes = notes
            )
        )
    }
}
