/*
 * Reacts to each combined snapshot of peptides, shots and hidden peptide ids by reconciling
 * scheduled reminders, but only while the repository serves the active local profile.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import android.app.Application

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.util.ReminderScheduler

import kotlinx.coroutines.flow.FlowCollector

internal class ReminderCollector(private val viewModel: TrackerViewModel) : FlowCollector<Triple<List<Peptide>, List<Shot>, Set<String>>> {
    override suspend fun emit(value: Triple<List<Peptide>, List<Shot>, Set<String>>) {
        val peptides = value.first
        val shots = value.second
        val hidden = value.third
        // Only reschedule reminders when the loaded data belongs to the
        // active profile.
        val activeProfile = LocalProfiles.active(viewModel.getApplication<Application>())
        // A snapshot whose repository profile differs from the active profile is dropped, so
        // another profile's data does not drive reminders through this collector.
        if (viewModel.repo.profileId != activeProfile) return@emit
        ReminderScheduler.reconcile(
            viewModel.getApplication<Application>().applicationContext,
            peptides, shots, hidden
        )
    }
}
