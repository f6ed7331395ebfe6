/*
 * Holds a millisecond time span whose durationMs never drops below 1, even when endMs precedes
 * startMs.
 */
package com.GQ.PineapplePeps.util

import kotlin.ranges.coerceAtLeast

data class TimeWindow(val startMs: Double, val endMs: Double) {
    val durationMs: Double get() = (endMs - startMs).coerceAtLeast(1.0)
}
