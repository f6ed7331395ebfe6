/*
 * Adapts an upstream peptide-list flow so each collector receives lists sanitized by
 * SanitizedPeptidesCollector.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Peptide

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SanitizedPeptidesFlow(
    private val upstream: Flow<List<Peptide>>,
) : Flow<List<Peptide>> {
    override suspend fun collect(collector: FlowCollector<List<Peptide>>) {
        // Each collect call creates its own wrapper, so sanitizing runs per emission in the
        // collector's coroutine.
        upstream.collect(SanitizedPeptidesCollector(collector))
    }
}
