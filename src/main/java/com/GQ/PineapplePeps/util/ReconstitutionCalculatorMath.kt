/*
 * Converts a vial's mass, its BAC water volume and a desired dose into draw volume, U-100 units
 * and doses per vial. The checks run in order, and the first one that fails returns only an error
 * message. A computed result is returned only if every field is finite and positive.
 */
package com.GQ.PineapplePeps.util

object ReconstitutionCalculatorMath {
    fun calculate(
        vialMg: Double,
        bacWaterMl: Double,
        dose: Double,
        doseUnit: String
    ): BlendCalculation<ReconstitutionResult> {
        if (!vialMg.isFinite() || vialMg <= 0.0) {
            return BlendCalculation(error = "Enter a positive vial amount.")
        }
        if (!bacWaterMl.isFinite() || bacWaterMl <= 0.0) {
            return BlendCalculation(error = "Enter a positive BAC water volume.")
        }
        if (!dose.isFinite() || dose <= 0.0) {
            return BlendCalculation(error = "Enter a positive desired dose.")
        }
        if (doseUnit != "mg" && doseUnit != "mcg") {
            return BlendCalculation(error = "Choose mg or mcg for the dose unit.")
        }

        val normalizedDoseMg = if (doseUnit == "mcg") dose / 1000.0 else dose
        if (normalizedDoseMg > vialMg) {
            return BlendCalculation(error = "The desired dose is larger than the amount in the vial.")
        }

        // Example: 5 mg in 2 ml gives 2.5 mg/ml, and a 250 mcg dose becomes 0.25 mg. That dose
        // needs 0.1 ml, which is 10 U-100 units, and the vial holds 20 doses.
        val concentrationMgMl = vialMg / bacWaterMl
        val volumeMl = normalizedDoseMg / concentrationMgMl
        val result = ReconstitutionResult(
            doseMg = normalizedDoseMg,
            concentrationMgMl = concentrationMgMl,
            volumeMl = volumeMl,
            unitsU100 = volumeMl * 100.0,
            dosesPerVial = vialMg / normalizedDoseMg
        )
        // Extreme but finite inputs can still overflow to infinity or underflow to zero here.
        val hasOnlyFinitePositiveValues = listOf(
            result.doseMg,
            result.concentrationMgMl,
            result.volumeMl,
            result.unitsU100,
            result.dosesPerVial
        ).all { it.isFinite() && it > 0.0 }
        return if (hasOnlyFinitePositiveValues) {
            BlendCalculation(value = result)
        } else {
            BlendCalculation(error = "These values exceed the supported calculation range.")
        }
    }
}
