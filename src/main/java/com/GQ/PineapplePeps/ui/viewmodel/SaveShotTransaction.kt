/*
 * Records a shot and an optional weight entry, both stamped with dateTimeMs, for a peptide that
 * must still exist. The shown caller runs it inside withTransaction, so a failed check or insert
 * rolls back every write.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

import java.util.UUID

internal suspend fun saveShotTransaction(
    model: TrackerViewModel,
    peptide: Peptide,
    dose: Double,
    unit: String,
    dateTimeMs: Long,
    site: String,
    sideEffects: List<String>,
    notes: String,
    weightLbs: Double?
) {
    // Re-reads the peptide by id; a deleted one throws IllegalStateException before any insert.
    check(model.repo.db.peptideDao().getById(peptide.id) != null) { "This peptide was deleted. Choose an existing peptide before logging." }
    // Side effects become one comma-joined string, e.g. [nausea, fatigue] gives nausea,fatigue.
    model.repo.saveShot(
        Shot(
            id = UUID.randomUUID().toString(),
            peptideId = peptide.id,
            dose = dose,
            unit = unit,
            timestampMs = dateTimeMs,
            site = site,
            sideEffects = sideEffects.joinToString(","),
            notes = notes
        )
    )

    weightLbs?.let {
        // Saved in the same transaction, stamped with the shot time.
        model.repo.saveWeight(
            w = WeightEntry(
                id = UUID.randomUUID().toString(),
                weightLbs = it,
                timestampMs = dateTimeMs,
                notes = notes
            )
        )
    }
}
