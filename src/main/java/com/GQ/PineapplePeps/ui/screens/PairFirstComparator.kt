package com.GQ.PineapplePeps.ui.screens

import kotlin.comparisons.compareValues

// Orders pairs by their Long first value only.
internal class PairFirstComparator<T> : Comparator<Pair<Long, T>> {
    /**
     * Second values are ignored, so pairs with equal first values compare as equal.
     */
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>) =
        compareValues(a.first, b.first)
}
