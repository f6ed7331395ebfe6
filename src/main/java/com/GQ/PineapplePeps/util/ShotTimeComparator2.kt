/*
 * Uses the same ascending timestamp order as the other shot comparators; ties return zero.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Shot

internal class ShotTimeComparator2 : Comparator<Shot> {
    override fun compare(a: Shot, b: Shot): Int {
        return compareValues(a.timestampMs, b.timestampMs)
    }
}
