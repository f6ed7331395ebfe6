/*
 * Orders weight entries chronologically by epoch-millisecond timestamp, earliest first, so the
 * latest entry sorts last.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.WeightEntry

internal class WeightTimeComparator : Comparator<WeightEntry> {
    override fun compare(a: WeightEntry, b: WeightEntry): Int {
        return compareValues(a.timestampMs, b.timestampMs)
    }
}
