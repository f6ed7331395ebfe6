/*
 * Pairs a peptide id with a dose as an immutable value.
 */
package com.GQ.PineapplePeps.util

data class WeightDoseContext(val peptideId: String, val dose: Double)
