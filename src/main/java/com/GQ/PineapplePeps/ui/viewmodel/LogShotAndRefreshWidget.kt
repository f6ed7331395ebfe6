/*
 * Validates a new shot's dose, stores the shot and optional weight inside one database
 * transaction, then refreshes the widget only after that transaction returns.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import androidx.room.withTransaction

import com.GQ.PineapplePeps.data.model.Peptide

internal suspend fun logShotAndRefreshWidget(
    model: TrackerViewModel,
    dose: Double,
    peptide: Peptide,
    unit: String,
    dateTimeMs: Long,
    site: String,
    sideEffects: List<String>,
    notes: String,
    weightLbs: Double?
) {
    // Rejects NaN, infinities, zero and negatives before any database work starts.
    require(dose.isFinite() && dose > 0) { "Enter a positive dose." }
    model.repo.db.withTransaction {
        saveShotTransaction(
            model,
            peptide,
            dose,
            unit,
            dateTimeMs,
            site,
            sideEffects,
            notes,
            weightLbs
        )
    }
    model.refreshWidget()
}
