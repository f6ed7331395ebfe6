/*
 * Wraps a downstream collector and forwards each emitted list with entries from blocked source
 * packages removed, keeping the remaining entries in order.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.HealthMetricEntry

import kotlinx.coroutines.flow.FlowCollector

class BlockedSourceFilterCollector(
    private val collector: FlowCollector<List<HealthMetricEntry>>
) : FlowCollector<List<HealthMetricEntry>> {
    override suspend fun emit(value: List<HealthMetricEntry>) {
        collector.emit(value.filterNot { entry -> isBlockedSource(entry.sourcePackage) })
    }
}
