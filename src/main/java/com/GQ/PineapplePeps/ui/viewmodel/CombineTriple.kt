/*
 * Packs peptides, shots and hidden peptide ids into one Triple, matching the Triple type that
 * ReminderCollector consumes.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot

internal suspend fun combineTriple(peptides: List<Peptide>, shots: List<Shot>, hiddenIds: Set<String>): Triple<List<Peptide>, List<Shot>, Set<String>> {
    return Triple(peptides, shots, hiddenIds)
}
