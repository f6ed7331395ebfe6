/*
 * Removes a weight entry: ids with the Health Connect prefix are hidden by their stripped record
 * id, others are deleted from the repository.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.WeightEntry

@Suppress("UnusedPrivateMember")
internal suspend fun deleteWeightEntry(entry: WeightEntry, viewModel: TrackerViewModel) {
    if (entry.id.startsWith("health-connect:")) {
        viewModel.healthConnectRepo.hideImportedRecord(entry.id.removePrefix("health-connect:"))
    } else {
        viewModel.repo.deleteWeight(entry)
    }
}
