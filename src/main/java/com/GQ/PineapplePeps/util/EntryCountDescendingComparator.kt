package com.GQ.PineapplePeps.util

/** Map entries: sort by count descending. */
internal class EntryCountDescendingComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int {
        // Comparing b before a reverses the order: count 5 sorts ahead of count 2.
        return compareValues(b.value, a.value)
    }
}
