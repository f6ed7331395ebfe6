package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide

import kotlin.comparisons.compareValues

internal class PeptideOrderComparator(
    private val order: List<String>
) : Comparator<Peptide> {
    override fun compare(o1: Peptide, o2: Peptide): Int {
        // Ids missing from order map to Int.MAX_VALUE, so they sort after listed ones and tie with
        // each other.
        val idx1 = order.indexOf(o1.id).let { if (it < 0) Int.MAX_VALUE else it }
        val idx2 = order.indexOf(o2.id).let { if (it < 0) Int.MAX_VALUE else it }
        return compareValues(idx1, idx2)
    }
}
