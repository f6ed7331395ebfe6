/*
 * Holds one dose: its epoch-millisecond time, peptide id, amount and unit text.
 */
package com.GQ.PineapplePeps.util

data class DoseEvent(
    val timestampMs: Long,
    val peptideId: String,
    val dose: Double,
    val unit: String
)
