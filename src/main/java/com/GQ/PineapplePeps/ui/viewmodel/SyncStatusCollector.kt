/*
 * A flow collector that copies each emitted sync status into the view model's sync-status state,
 * overwriting the previous value.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.repository.TrackerSyncStatus

import kotlinx.coroutines.flow.FlowCollector

private class SyncStatusCollector(private val viewModel: TrackerViewModel) : FlowCollector<TrackerSyncStatus> {
    override suspend fun emit(value: TrackerSyncStatus) {
        viewModel._syncStatus.value = value
    }
}
