/*
 * Turns stored settings records into parsed Settings for a downstream collector, decoding JSON
 * with the repository's Gson and sanitizing injection sites.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord
import com.GQ.PineapplePeps.data.model.withSanitizedInjectionSites

import kotlinx.coroutines.flow.FlowCollector

internal class TrackerSettingsCollector(
    private val collector: FlowCollector<Settings?>,
    private val repository: TrackerRepository,
) : FlowCollector<TrackerSettingsRecord?> {
    override suspend fun emit(value: TrackerSettingsRecord?) {
        // A null record passes through as null instead of being parsed.
        val parsed = value?.let {
            repository.gson.fromJson(it.json, Settings::class.java).withSanitizedInjectionSites()
        }
        collector.emit(parsed)
    }
}
