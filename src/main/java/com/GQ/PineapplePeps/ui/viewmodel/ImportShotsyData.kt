/*
 * Imports peptides, shots and weights through the view model's repository, saving peptides one at
 * a time before the bulk shot and weight imports run.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

@Suppress("UnusedPrivateMember")
private suspend fun importShotsyData(newPeptides: List<Peptide>, viewModel: TrackerViewModel, newShots: List<Shot>, newWeights: List<WeightEntry>) {
    newPeptides.forEach { viewModel.repo.savePeptide(it) }
    viewModel.repo.importShots(newShots)
    viewModel.repo.importWeights(newWeights)
}
