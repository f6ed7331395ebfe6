/*
 * A flow of parsed Settings built over a flow of stored records; each collect wraps the downstream
 * collector in TrackerSettingsCollector.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TrackerSettingsFlow(
    private val upstream: Flow<TrackerSettingsRecord?>,
    private val repository: TrackerRepository,
) : Flow<Settings?> {
    override suspend fun collect(collector: FlowCollector<Settings?>) {
        // Parsing runs per emission, in the collecting coroutine.
        upstream.collect(TrackerSettingsCollector(collector, repository))
    }
}
