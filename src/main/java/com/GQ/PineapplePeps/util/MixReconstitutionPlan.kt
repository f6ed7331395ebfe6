/*
 * Holds reconstitution volumes in millilitres and the mg/mL concentration; transfer, keep and
 * withdraw volumes default to 0.
 */
package com.GQ.PineapplePeps.util

data class MixReconstitutionPlan(
    val reconVolumeMl: Double,
    val concentrationMgMl: Double,
    val transferVolumeMl: Double = 0.0,
    val keepVolumeMl: Double = 0.0,
    val withdrawVolumeMl: Double = 0.0
)
