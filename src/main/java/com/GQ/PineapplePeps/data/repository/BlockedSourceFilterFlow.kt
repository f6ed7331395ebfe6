/*
 * A flow of entry lists that collects the source through a BlockedSourceFilterCollector each time
 * it is collected, so every list reaches the caller without blocked-source entries.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.HealthMetricEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockedSourceFilterFlow(
    private val source: Flow<List<HealthMetricEntry>>
) : Flow<List<HealthMetricEntry>> {
    override suspend fun collect(collector: FlowCollector<List<HealthMetricEntry>>) {
        source.collect(BlockedSourceFilterCollector(collector))
    }
}
