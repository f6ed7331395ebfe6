/*
 * Orders shots earliest first by epoch-millisecond timestamp; equal timestamps compare as zero.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Shot

internal class EscalationShotTimeComparator : Comparator<Shot> {
    override fun compare(a: Shot, b: Shot): Int {
        return compareValues(a.timestampMs, b.timestampMs)
    }
}
