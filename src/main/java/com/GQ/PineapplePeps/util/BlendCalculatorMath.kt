/*
 * Computes dosing and reconstitution numbers for peptide blends in two modes, returning either a
 * result or a user-facing error message in BlendCalculation. calculatePreBlended treats all
 * components as dissolved in one shared water volume and scales every component by the fraction of
 * the anchor peptide that one dose uses. calculateMix pools a whole number of doses of each
 * peptide into one container, and plans each vial's water and transfer volume through
 * planNonSource. Each entry point validates its inputs first and returns on the first failure.
 */
package com.GQ.PineapplePeps.util

import kotlin.math.floor
import kotlin.math.max

object BlendCalculatorMath {
    /**
     * Mode, reconstitution and container codes are compared by exact string equality; any
     * reconstitution mode other than RECON_DRAW is treated as a water volume.
     */
    const val MODE_PREBLENDED = "preblended"
    const val MODE_MIX = "mix"
    const val RECON_WATER = "water"
    const val RECON_DRAW = "draw"
    const val CONTAINER_SOURCE = "source"
    const val CONTAINER_NEW = "new"

    /**
     * Transfer and reconstitution limits, in mL, are used by planNonSource and by the source-vial
     * branch of calculateMix.
     */
    private const val TARGET_CONCENTRATION_MG_ML = 20.0
    private const val MIN_TRANSFER_ML = 0.05
    private const val MAX_TRANSFER_ML = 2.5
    private const val MIN_RECON_ML = 0.5
    private const val MAX_RECON_ML = 5.0

    /**
     * Only the unit "mcg" (in any case) is converted, so 250 mcg gives 0.25 mg; every other unit
     * passes the value through unchanged.
     */
    fun doseToMg(value: Double, unit: String): Double =
        if (unit.equals("mcg", ignoreCase = true)) value / 1000.0 else value

    fun calculatePreBlended(
        components: List<BlendComponentInput>,
        anchorIndex: Int,
        anchorDoseMg: Double,
        reconstitutionMode: String,
        reconstitutionValue: Double
    ): BlendCalculation<PreBlendedResult> {
        if (components.isEmpty()) return BlendCalculation(error = "Add at least one peptide.")
        // Checks run in order and the first failing one returns its message, so only one error is
        // reported at a time.
        components.forEachIndexed { index, component ->
            if (!component.vialMg.isFinite() || component.vialMg <= 0.0) {
                return BlendCalculation(error = "${label(component, index)} needs a positive mass.")
            }
        }
        if (anchorIndex !in components.indices) {
            return BlendCalculation(error = "Choose an anchor peptide.")
        }
        if (!anchorDoseMg.isFinite() || anchorDoseMg <= 0.0) {
            return BlendCalculation(error = "Enter a positive anchor dose.")
        }
        if (!reconstitutionValue.isFinite() || reconstitutionValue <= 0.0) {
            return BlendCalculation(
                error = if (reconstitutionMode == RECON_DRAW) {
                    "Enter a positive target draw."
                } else {
                    "Enter a positive BAC water volume."
                }
            )
        }

        // Share of each vial that one anchor dose uses
        val doseFraction = anchorDoseMg / components[anchorIndex].vialMg
        val exactDoses = 1.0 / doseFraction
        // Guarding before toInt keeps a tiny anchor dose from producing a dose count that cannot
        // fit in an Int.
        if (!exactDoses.isFinite() || exactDoses > Int.MAX_VALUE) {
            return BlendCalculation(error = "These values exceed the supported calculation range.")
        }
        // Example: a 10 mg anchor vial at 2.5 mg per dose gives fraction 0.25 and 4 whole doses; a
        // 3 mg dose gives 3.33, floored to 3.
        val doses = floor(exactDoses).toInt()
        if (doses < 1) return BlendCalculation(error = "The anchor dose is larger than its mass in the vial.")

        // Draw values are in syringe units, 100 units per mL
        val bacWaterMl = if (reconstitutionMode == RECON_DRAW) {
            reconstitutionValue / 100.0 / doseFraction
        } else {
            reconstitutionValue
        }
        // In water mode the draw follows from the volume: 2 mL at fraction 0.25 gives 100 × 2 ×
        // 0.25 = 50 units.
        val drawUnits = if (reconstitutionMode == RECON_DRAW) {
            reconstitutionValue
        } else {
            100.0 * bacWaterMl * doseFraction
        }
        // Every component's mass is dissolved in the same water, so the concentration covers the
        // whole blend.
        val concentrationMgMl = components.sumOf { it.vialMg } / bacWaterMl

        val values = listOf(bacWaterMl, drawUnits, concentrationMgMl)
        // Catches values that overflowed to infinity or underflowed to zero from extreme inputs.
        if (values.any { !it.isFinite() || it <= 0.0 }) {
            return BlendCalculation(error = "These values exceed the supported calculation range.")
        }

        // Equals drawUnits / 100; each component's per-dose mass in the result is its vial mass
        // times the same fraction.
        val drawVolumeMl = bacWaterMl * doseFraction

        return BlendCalculation(
            value = PreBlendedResult(
                components,
                anchorIndex,
                doses,
                bacWaterMl,
                drawUnits,
                drawVolumeMl,
                concentrationMgMl,
                components.map { it.vialMg * doseFraction }
            )
        )
    }

    fun calculateMix(
        components: List<BlendComponentInput>,
        container: String,
        maximumVolumeMl: Double,
        forceMaximumVolume: Boolean
    ): BlendCalculation<MixedBlendResult> {
        if (components.size < 2) return BlendCalculation(error = "Add at least two peptides to make a blend.")
        components.forEachIndexed { index, component ->
            if (!component.vialMg.isFinite() || component.vialMg <= 0.0) {
                return BlendCalculation(error = "${label(component, index)} needs a positive vial mass.")
            }
            if (!component.doseMg.isFinite() || component.doseMg <= 0.0) {
                return BlendCalculation(error = "${label(component, index)} needs a positive desired dose.")
            }
        }
        if (!maximumVolumeMl.isFinite() || maximumVolumeMl <= 0.0) {
            return BlendCalculation(error = "Enter a positive maximum blend volume.")
        }
        if (container != CONTAINER_SOURCE && container != CONTAINER_NEW) {
            return BlendCalculation(error = "Choose a source vial or a new vial.")
        }

        // Each peptide limits how many full doses fit in its vial, and the smallest count sets
        // doseCount for the whole blend.
        val possibleDoses = components.map { floor(it.vialMg / it.doseMg).toInt() }
        val doseCount = possibleDoses.min()
        if (doseCount < 1) {
            return BlendCalculation(error = "The vial amounts cannot make one complete dose of every peptide.")
        }

        // Example: vials of 10 mg and 5 mg with doses of 1 mg and 2 mg allow 10 and 2 doses, so 2
        // doses pull 2 mg and 4 mg, leaving 8 mg and 1 mg.
        val mixedMasses = components.map { it.doseMg * doseCount }
        val remainingMasses = components.mapIndexed { index, component -> component.vialMg - mixedMasses[index] }

        // Without a forced volume, aim for 0.15 mL per dose
        var totalDoseVolume = if (forceMaximumVolume) {
            maximumVolumeMl
        } else {
            // For example, 10 doses target 1.5 mL, capped by the maximum volume.
            minOf(maximumVolumeMl, doseCount * 0.15)
        }

        // The vial allowing the fewest doses becomes the source, and on a tie the first such index
        // wins. The list holds at least two entries, so the result is non-null.
        val sourceIndex = possibleDoses.indices.minByOrNull { possibleDoses[it] }!!
        val plans = MutableList(components.size) { MixReconstitutionPlan(0.0, 0.0) }
        val syringeFill: Double
        val exceedsLimit: Boolean

        if (container == CONTAINER_NEW) {
            components.forEachIndexed { index, component ->
                plans[index] = planNonSource(component, mixedMasses[index])
            }
            val transferred = plans.sumOf { it.transferVolumeMl }
            // If the required transfers alone exceed the target, the total grows to hold them and
            // syringeFill becomes zero; exceedsLimit then reports passing the maximum, with a
            // small tolerance for rounding.
            if (transferred > totalDoseVolume) totalDoseVolume = transferred
            syringeFill = totalDoseVolume - transferred
            exceedsLimit = transferred > maximumVolumeMl + 1e-9
        } else {
            components.forEachIndexed { index, component ->
                if (index != sourceIndex) plans[index] = planNonSource(component, mixedMasses[index])
            }
            val nonSourceTransfer = plans.sumOf { it.transferVolumeMl }
            // The source supplies whatever volume the other transfers leave, but at least
            // MIN_TRANSFER_ML.
            val sourceTransfer = max(MIN_TRANSFER_ML, max(0.0, totalDoseVolume - nonSourceTransfer))
            val sourceComponent = components[sourceIndex]
            // This is the water volume at which sourceTransfer mL carries exactly the mixed mass:
            // a 5 mg vial supplying 4 mg in 0.4 mL needs 0.5 mL. It is never less than the
            // transfer itself.
            var sourceReconVolume = sourceComponent.vialMg * sourceTransfer / mixedMasses[sourceIndex]
            if (!sourceReconVolume.isFinite() || sourceReconVolume < sourceTransfer) sourceReconVolume = sourceTransfer
            var sourceTransferAdjusted = sourceTransfer
            // Below the minimum water volume, the water is raised to MIN_RECON_ML and the transfer
            // is rescaled to keep the same mixed mass.
            if (sourceReconVolume < MIN_RECON_ML) {
                sourceReconVolume = MIN_RECON_ML
                sourceTransferAdjusted = mixedMasses[sourceIndex] * MIN_RECON_ML / sourceComponent.vialMg
            }
            // The source vial receives the other transfers, so it transfers nothing itself
            plans[sourceIndex] = MixReconstitutionPlan(
                sourceReconVolume,
                sourceComponent.vialMg / sourceReconVolume,
                0.0,
                sourceTransferAdjusted,
                max(0.0, sourceReconVolume - sourceTransferAdjusted)
            )
            val transferred = nonSourceTransfer + sourceTransferAdjusted
            val fill = max(0.0, totalDoseVolume - transferred)
            syringeFill = fill
            // The total is recomputed so it always equals transfers plus fill, which can exceed
            // the target when the transfers do.
            totalDoseVolume = transferred + fill
            exceedsLimit = transferred > maximumVolumeMl + 1e-9
        }

        // The per-dose figure is in syringe units: total volume divided by doseCount, times 100.
        return BlendCalculation(
            value = MixedBlendResult(
                components,
                container,
                sourceIndex,
                doseCount,
                mixedMasses,
                remainingMasses,
                plans,
                totalDoseVolume,
                syringeFill,
                totalDoseVolume / doseCount * 100.0,
                exceedsLimit
            )
        )
    }

    private fun planNonSource(component: BlendComponentInput, massUsedMg: Double): MixReconstitutionPlan {
        // Aims for 20 mg/mL, clamped to 0.5–3 mL, so a 10 mg vial gets 0.5 mL.
        var reconstitutionVolume = (component.vialMg / TARGET_CONCENTRATION_MG_ML).coerceIn(MIN_RECON_ML, 3.0)
        var transferVolume = massUsedMg * reconstitutionVolume / component.vialMg
        // Scales the water so the transfer reaches the minimum: 0.5 mg from a 10 mg vial in 0.5 mL
        // is 0.025 mL, so the water becomes 1 mL and the transfer 0.05 mL. The clamp can leave the
        // transfer still outside the limits.
        if (transferVolume < MIN_TRANSFER_ML) {
            reconstitutionVolume = (reconstitutionVolume * MIN_TRANSFER_ML / transferVolume).coerceIn(MIN_RECON_ML, MAX_RECON_ML)
            transferVolume = massUsedMg * reconstitutionVolume / component.vialMg
        }
        // Handles an oversized transfer the same way: using 60 mg from a 60 mg vial in 3 mL needs
        // 3 mL, so the water is reduced to 2.5 mL and the transfer to 2.5 mL.
        if (transferVolume > MAX_TRANSFER_ML) {
            reconstitutionVolume = (reconstitutionVolume * MAX_TRANSFER_ML / transferVolume).coerceIn(MIN_RECON_ML, MAX_RECON_ML)
            transferVolume = massUsedMg * reconstitutionVolume / component.vialMg
        }
        return MixReconstitutionPlan(
            reconstitutionVolume,
            component.vialMg / reconstitutionVolume,
            transferVolume
        )
    }

    /**
     * Blank or whitespace names fall back to a 1-based position label in error messages.
     */
    private fun label(component: BlendComponentInput, index: Int): String =
        component.name.trim().ifEmpty { "Peptide ${index + 1}" }
}
