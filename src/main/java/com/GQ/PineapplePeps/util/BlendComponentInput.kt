/*
 * Holds one blend peptide's name, vial mass and dose; the dose defaults to zero.
 */
package com.GQ.PineapplePeps.util

data class BlendComponentInput(
    val name: String,
    val vialMg: Double,
    val doseMg: Double = 0.0
)
