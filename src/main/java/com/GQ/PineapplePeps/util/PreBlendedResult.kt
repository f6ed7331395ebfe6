/*
 * Holds a pre-blended calculation: anchor index, dose count, BAC water volume, per-dose volume and
 * units, total concentration and per-dose mg.
 */
package com.GQ.PineapplePeps.util

data class PreBlendedResult(
    val components: List<BlendComponentInput>,
    val anchorIndex: Int,
    val doses: Int,
    val bacWaterMl: Double,
    val unitsPerDose: Double,
    val volumePerDoseMl: Double,
    val totalConcentrationMgMl: Double,
    val perDoseMg: List<Double>
)
