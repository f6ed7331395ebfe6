/*
 * Output of ReconstitutionCalculatorMath.calculate: dose in mg, concentration, draw volume, U-100
 * units and doses per vial.
 */
package com.GQ.PineapplePeps.util

data class ReconstitutionResult(
    val doseMg: Double,
    val concentrationMgMl: Double,
    val volumeMl: Double,
    val unitsU100: Double,
    val dosesPerVial: Double
)
