/*
 * Orders shots earliest first by timestamp; shots with identical timestamps compare as equal.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Shot

internal class ShotTimeComparator3 : Comparator<Shot> {
    override fun compare(a: Shot, b: Shot): Int {
        return compareValues(a.timestampMs, b.timestampMs)
    }
}
