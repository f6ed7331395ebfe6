/*
 * Suspends while collecting the sync repository's pending conflicts, copying each emitted list
 * into the view model's conflict state.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.repository.FirestoreSyncRepository

internal suspend fun collectPendingConflicts(sync: FirestoreSyncRepository, viewModel: TrackerViewModel) {
    sync.pendingConflicts.collect { conflicts -> viewModel._pendingConflicts.value = conflicts }
}
