/*
 * Collects each sync status the repository emits into the view model's sync-status state.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.repository.FirestoreSyncRepository

internal suspend fun collectSyncStatus(sync: FirestoreSyncRepository, viewModel: TrackerViewModel) {
    sync.status.collect { status -> viewModel._syncStatus.value = status }
}
