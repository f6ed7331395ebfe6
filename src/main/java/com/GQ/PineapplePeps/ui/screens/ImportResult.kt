/*
 * Holds what an import produced: shots, weight entries and new peptides, plus the detected format
 * label and the skippedMeds strings.
 */
package com.GQ.PineapplePeps.ui.screens

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

data class ImportResult(
    val shots: List<Shot>,
    val weights: List<WeightEntry>,
    val newPeptides: List<Peptide>,
    val detectedFormat: String,
    val skippedMeds: List<String>
)
