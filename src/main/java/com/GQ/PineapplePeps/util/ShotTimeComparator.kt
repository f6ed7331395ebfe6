/*
 * Sorts shots in ascending order of millisecond timestamp, so the earliest comes first.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Shot

internal class ShotTimeComparator : Comparator<Shot> {
    override fun compare(a: Shot, b: Shot): Int {
        return compareValues(a.timestampMs, b.timestampMs)
    }
}
