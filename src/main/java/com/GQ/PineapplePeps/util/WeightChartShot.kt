/*
 * Holds one shot's epoch-millisecond time, dose and peptide id.
 */
package com.GQ.PineapplePeps.util

data class WeightChartShot(
    val timestampMs: Long,
    val dose: Double,
    val peptideId: String
)
