/*
 * Applies each emitted Settings: publishes it, publishes its hidden peptide ids as a set with
 * duplicates collapsed, then mirrors it into the repository.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Settings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val viewModel: TrackerViewModel) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        viewModel._settings.value = value
        // Mirror the hidden set into its own StateFlow.
        viewModel._hiddenPeptides.value = value.hiddenPeptideIds.toSet()
        viewModel.repo.mirrorSettings(value)
    }
}
