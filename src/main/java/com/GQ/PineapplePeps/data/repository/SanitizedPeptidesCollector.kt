/*
 * Wraps a downstream collector so every emitted peptide list reaches it already sanitized.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.sanitized

import kotlinx.coroutines.flow.FlowCollector

internal class SanitizedPeptidesCollector(private val collector: FlowCollector<List<Peptide>>) :
    FlowCollector<List<Peptide>> {
    /**
     * Maps each element, so the forwarded list keeps the original order and size.
     */
    override suspend fun emit(value: List<Peptide>) = collector.emit(value.map(Peptide::sanitized))
}
