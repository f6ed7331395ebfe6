/*
 * Holds the result of a mixed-blend calculation: mass used and left over in mg, reconstitution
 * plans, final and added BAC water volumes, units per dose and an overflow flag.
 */
package com.GQ.PineapplePeps.util

data class MixedBlendResult(
    val components: List<BlendComponentInput>,
    val container: String,
    val sourceIndex: Int,
    val doses: Int,
    val massUsedMg: List<Double>,
    val leftoverMg: List<Double>,
    val plans: List<MixReconstitutionPlan>,
    val finalVolumeMl: Double,
    val additionalBacWaterMl: Double,
    val unitsPerDose: Double,
    val overflow: Boolean
)
