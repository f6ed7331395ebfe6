/*
 * A flow collector that writes each emitted pending-conflict list straight into the view model's
 * conflict state, replacing the previous list.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.repository.PendingConflict

import kotlinx.coroutines.flow.FlowCollector

private class PendingConflictsCollector(private val viewModel: TrackerViewModel) : FlowCollector<List<PendingConflict>> {
    override suspend fun emit(value: List<PendingConflict>) {
        viewModel._pendingConflicts.value = value
    }
}
