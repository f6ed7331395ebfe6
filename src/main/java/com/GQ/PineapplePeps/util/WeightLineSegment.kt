/*
 * Pairs two timestamped weights as one segment, with optional dose context.
 */
package com.GQ.PineapplePeps.util

data class WeightLineSegment(
    val startMs: Long,
    val startWeight: Double,
    val endMs: Long,
    val endWeight: Double,
    val doseContext: WeightDoseContext?
)
