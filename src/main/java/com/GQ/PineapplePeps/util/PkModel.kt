/*
 * Estimates how much of an injected peptide is in the body, or in plasma, at a given time, from a
 * list of logged shots. Each shot's dose is converted to mg and multiplied by a modeled fraction
 * for its elapsed time, and the results are summed; curve builders repeat this at fixed steps over
 * a time range. Retatrutide and generic peptides use a one-compartment Bateman curve whose
 * absorption rate is solved from half-life and tmax and cached. Tirzepatide uses a two-compartment
 * model with first-order absorption, either scaled to a patient's body size or at fixed reference
 * constants. Shared state is the ka cache, the α and β set in init, and a lazily computed
 * tirzepatide peak. Non-finite or out-of-range inputs give 0.0 or an empty list instead of an
 * error.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object PkModel {
    /**
     * Matches the id case-insensitively. Only "tirz" gets 0.80; every other id gets 1.0, so
     * multiplying by this value leaves non-tirzepatide results unchanged.
     */
    fun estimatedBioavailability(peptide: Peptide): Double = when (peptide.id.lowercase()) {
        "tirz" -> TIRZEPATIDE_BIOAVAILABILITY   // Tirzepatide SC bioavailability
        else -> 1.0      // Unknown — no assumptions
    }

    // ── Bateman coefficient solver ──────────────────────────────────
    // With z = ln(ka/ke), the Bateman peak time satisfies
    // z / expm1(z) = ke × t_max, so ka = ke × exp(z).

    private val kaCache = java.util.concurrent.ConcurrentHashMap<String, Double>()

    // Solve for ka given half-life and tmax (hours) by bisection on z
    fun solveKa(halfLifeHours: Double, tmaxHours: Double): Double {
        // Invalid input means a half-life or tmax that is non-finite or not positive; such input
        // is neither solved nor cached.
        if (!validInputs(halfLifeHours, tmaxHours)) return 0.0
        // The key is the string form of both doubles, so only exactly equal inputs reuse a cached
        // ka.
        val cacheKey = "$halfLifeHours|$tmaxHours"
        kaCache[cacheKey]?.let { return it }

        // Example: half-life 138.33 h gives ke ≈ 0.00501 per hour, and tmax 24 h then gives a
        // target Z ≈ 0.120.
        val ke = ln(2.0) / halfLifeHours
        val Z = ke * tmaxHours  // ∈ (0, ∞) for tmax > 0

        // z/expm1(z) falls strictly from large values at z = −700 to near zero at z = 700, so one
        // root lies between the bounds. A Z outside that range settles on the nearest bound. A
        // negative z means ka < ke.
        var lo = -700.0  // lower bound in z-space (expm1 stable here)
        var hi = 700.0   // safe upper bound (avoids overflow in exp/expm1)
        repeat(100) {
            val mid = (lo + hi) / 2.0
            // At z = 0 the ratio is 0/0; near zero it is replaced by its series 1 − z/2, whose
            // limit is 1.
            val ratioAtMid = if (abs(mid) < 1e-8) 1.0 - mid / 2.0 else mid / expm1(mid)
            // The ratio decreases in z, so a ratio still above the target means the root lies to
            // the right of mid.
            if (ratioAtMid > Z) lo = mid else hi = mid
        }
        // One hundred halvings of a 1400-wide interval go far below double resolution, so the
        // midpoint is the converged root.
        val z = (lo + hi) / 2.0
        // Bounded cache: cleared once it reaches 256 entries.
        if (kaCache.size >= 256) kaCache.clear()
        // For the retatrutide inputs above, z ≈ 3.37 and ka ≈ 0.00501 × 29.0 ≈ 0.145 per hour.
        val ka = exp(z) * ke
        kaCache[cacheKey] = ka
        return ka
    }

    // Bateman contribution at query time
    fun pkContrib(
        shotTimestampMs: Long, halfLifeHours: Double, tmaxHours: Double, queryMs: Long
    ): Double {
        if (!validInputs(halfLifeHours, tmaxHours)) return 0.0
        // Milliseconds become hours. A query time before the shot contributes nothing.
        val tHours = (queryMs - shotTimestampMs) / 3_600_000.0
        if (tHours < 0.0) return 0.0

        val ke = ln(2.0) / halfLifeHours
        // Because of the cache, repeated calls with the same half-life and tmax skip the
        // bisection.
        val ka = solveKa(halfLifeHours, tmaxHours)

        val diff = ka - ke
        // When ka is within 1e-6 of ke, the general formula divides by nearly zero. The limit
        // ka·t·e^(−ke·t) is used instead.
        val fraction = if (abs(diff) < 1e-6) {
            ka * tHours * exp(-ke * tHours)
        } else {
            (ka / diff) * (exp(-ke * tHours) - exp(-ka * tHours))
        }
        // The result is the fraction of one dose in the body, taken as fully bioavailable; NaN,
        // infinity or a rounding negative becomes 0.0.
        return if (fraction.isFinite() && fraction >= 0.0) fraction else 0.0
    }

    // Peak of normalized single-dose Bateman curve
    fun pkSingleDosePeak(halfLifeHours: Double, tmaxHours: Double): Double {
        // Because ka is solved so that the Bateman curve peaks exactly at tmax, evaluating the
        // curve at tmax gives its maximum.
        if (!validInputs(halfLifeHours, tmaxHours)) return 0.0
        val ke = ln(2.0) / halfLifeHours
        val ka = solveKa(halfLifeHours, tmaxHours)
        val diff = ka - ke
        val peak = if (abs(diff) < 1e-6) {
            ka * tmaxHours * exp(-ke * tmaxHours)
        } else {
            (ka / diff) * (exp(-ke * tmaxHours) - exp(-ka * tmaxHours))
        }
        return if (peak.isFinite() && peak > 0.0) peak else 0.0
    }

    /**
     * The retatrutide model takes only a half-life, a tmax and an apparent clearance; ka comes
     * from solveKa.
     */
    private const val RETATRUTIDE_HALF_LIFE_HOURS = 138.33
    private const val RETATRUTIDE_TMAX_HOURS = 24.0
    private const val RETATRUTIDE_APPARENT_CLEARANCE_L_PER_HOUR = 0.0425

    // Tirzepatide single-SC-dose two-compartment population model parameters.
    // These are modeled population parameters, not measured tissue concentrations.
    private const val TIRZEPATIDE_ABSORPTION_RATE_PER_HOUR = 0.0373
    /**
     * Used by the tirzepatide parameter set, the AUC, and the fixed reference-size helpers further
     * down.
     */
    private const val TIRZEPATIDE_BIOAVAILABILITY = 0.80
    private const val TIRZEPATIDE_CENTRAL_VOLUME_L = 2.47
    private const val TIRZEPATIDE_CLEARANCE_L_PER_HOUR = 0.0329
    /**
     * Weight and distribution mass are divided by this value, and it is also the weight used when
     * none can be resolved from the profile.
     */
    private const val TIRZEPATIDE_REFERENCE_BODY_SIZE_KG = 70.0
    private const val TIRZEPATIDE_CLEARANCE_WEIGHT_EXPONENT = 0.80
    /**
     * The share of fat mass that counts toward the mass used to scale the volumes.
     */
    private const val TIRZEPATIDE_FAT_MASS_FRACTION = 0.482
    private const val TIRZEPATIDE_INTERCOMPARTMENTAL_CLEARANCE_L_PER_HOUR = 0.126
    private const val TIRZEPATIDE_PERIPHERAL_VOLUME_L = 3.98

    /**
     * These are computed once when the object is initialised, before the functions that use them
     * run.
     */
    private val retatrutideEliminationRatePerHour = ln(2.0) / RETATRUTIDE_HALF_LIFE_HOURS
    /**
     * Volume = CL / ke ≈ 0.0425 / 0.00501 ≈ 8.48 L. The clearance is apparent, so no separate
     * bioavailability factor enters the retatrutide concentration.
     */
    private val retatrutideApparentVolumeL =
        RETATRUTIDE_APPARENT_CLEARANCE_L_PER_HOUR / retatrutideEliminationRatePerHour

    /**
     * A per-patient set built by tirzepatideParameters. Rates are in L/h and volumes in L.
     */
    private data class TirzepatideParameters(
        val absorptionRatePerHour: Double,
        val clearanceLPerHour: Double,
        val intercompartmentalClearanceLPerHour: Double,
        val centralVolumeL: Double,
        val peripheralVolumeL: Double,
        val bioavailability: Double
    )

    /**
     * Physical body-size input used only to scale the tirzepatide PK model.
     * It is never persisted by this model.
     */
    data class PatientPkProfile(
        val weightKg: Double? = null,
        val heightCm: Double? = null,
        val bmi: Double? = null,
        val biologicalSex: BiologicalSex? = null,
        val fatFreeMassKg: Double? = null,
        val fatMassKg: Double? = null
    ) { companion object { val Reference = PatientPkProfile() } }

    /**
     * Used only to pick the coefficient pair in the lean-mass estimate.
     */
    enum class BiologicalSex { MALE, FEMALE }

    /**
     * The parts of body weight that are lean mass and fat mass, in kg.
     */
    private data class BodyComposition(val fatFreeMassKg: Double, val fatMassKg: Double)
    /**
     * The weight is always set. The composition stays null when it can be neither given nor
     * estimated.
     */
    private data class ResolvedBodySize(val weightKg: Double, val composition: BodyComposition?)

    /**
     * Estimated tirzepatide plasma concentration in ng/mL after one subcutaneous dose.
     * Inputs outside the finite/non-negative domain return the model's explicit no-calculation
     * fallback (0.0). This is a population-model estimate, not a measured concentration.
     */
    fun tirzepatidePlasmaConcentrationNgMl(
        doseMg: Double,
        elapsedHours: Double,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double {
        /**
         * A negative elapsed time, meaning a future shot, returns 0.0 here, so callers can pass
         * future shots safely.
         */
        if (!doseMg.isFinite() || doseMg < 0.0 || !elapsedHours.isFinite() || elapsedHours < 0.0) return 0.0
        /**
         * Parameters, including body-size resolution, are rebuilt on every call.
         */
        val parameters = tirzepatideParameters(patient)
        /**
         * The central-compartment fraction of a unit dose, times the dose, divided by Vc, gives
         * mg/L. Only the central pool counts as plasma.
         */
        val concentrationMgPerL =
            doseMg * tirzepatideCentralFractionAtHours(elapsedHours, parameters) /
                parameters.centralVolumeL
        /**
         * 1 mg/L equals 1000 ng/mL.
         */
        val concentrationNgPerMl = concentrationMgPerL * 1_000.0
        return if (concentrationNgPerMl.isFinite() && concentrationNgPerMl >= 0.0) {
            concentrationNgPerMl
        } else {
            0.0
        }
    }

    /** Exact dose-proportional area under the estimated plasma concentration curve. */
    fun tirzepatideSingleDoseAucNgHourPerMl(
        doseMg: Double,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double {
        // The AUC after a single dose is F·dose/CL, so it does not depend on ka or on the volumes.
        if (!doseMg.isFinite() || doseMg < 0.0) return 0.0
        val parameters = tirzepatideParameters(patient)
        // Example at reference size: 5 mg × 0.80 / 0.0329 ≈ 121.6 mg·h/L, which is about 121,600
        // ng·h/mL.
        val aucMgHourPerL =
            doseMg * parameters.bioavailability / parameters.clearanceLPerHour
        val aucNgHourPerMl = aucMgHourPerL * 1_000.0
        return if (aucNgHourPerMl.isFinite() && aucNgHourPerMl >= 0.0) aucNgHourPerMl else 0.0
    }

    /** Retatrutide estimate using a population apparent clearance and half-life. */
    fun retatrutidePlasmaConcentrationNgMl(doseMg: Double, elapsedHours: Double): Double {
        if (!doseMg.isFinite() || doseMg < 0.0 || !elapsedHours.isFinite() || elapsedHours < 0.0) return 0.0
        val fraction =
            batemanFractionAtHours(elapsedHours, RETATRUTIDE_HALF_LIFE_HOURS, RETATRUTIDE_TMAX_HOURS)
        // Example: 1 mg at 24 h has a Bateman fraction of about 0.89, and 0.89 / 8.48 L × 1000 ≈
        // 105 ng/mL.
        val concentrationNgPerMl = (doseMg * fraction / retatrutideApparentVolumeL) * 1_000.0
        return if (concentrationNgPerMl.isFinite() && concentrationNgPerMl >= 0.0) concentrationNgPerMl else 0.0
    }

    fun retatrutideSingleDoseAucNgHourPerMl(doseMg: Double): Double {
        if (!doseMg.isFinite() || doseMg < 0.0) return 0.0
        // The clearance is apparent, so the dose is divided by it directly. For example, 1 mg /
        // 0.0425 ≈ 23.5 mg·h/L, which is about 23,500 ng·h/mL.
        val aucNgHourPerMl =
            (doseMg / RETATRUTIDE_APPARENT_CLEARANCE_L_PER_HOUR) * 1_000.0
        return if (aucNgHourPerMl.isFinite() && aucNgHourPerMl >= 0.0) aucNgHourPerMl else 0.0
    }

    /** Total estimated concentration across all shots of the peptide. */
    fun calcPlasmaConcentrationNgMlAt(
        peptide: Peptide,
        shots: List<Shot>,
        queryMs: Long,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double {
        // Only the two modeled ids return a value. Any other peptide gives 0.0 without looking at
        // the shots.
        val key = peptide.id.lowercase()
        if (key != "tirz" && key != "reta") return 0.0
        // Shots are matched by exact peptide id. A shot id seen twice is counted once. Shots whose
        // unit cannot be read as mg are dropped.
        val total = shots.asSequence()
            .filter { it.peptideId == peptide.id }
            .distinctBy { it.id }
            .mapNotNull { shot ->
                val mg = shotDoseMg(shot, peptide) ?: return@mapNotNull null
                // Computed in Double so that a future shot gives a negative elapsed time, which
                // the concentration functions treat as 0.
                val elapsedHours = (queryMs.toDouble() - shot.timestampMs) / 3_600_000.0
                when (key) {
                    "tirz" -> tirzepatidePlasmaConcentrationNgMl(mg, elapsedHours, patient)
                    else -> retatrutidePlasmaConcentrationNgMl(mg, elapsedHours)
                }
            }
            .sum()
        // Concentrations of separate shots add linearly. A non-finite sum falls back to 0.0.
        return if (total.isFinite()) total.coerceAtLeast(0.0) else 0.0
    }

    /**
     * Uses the device wall clock as the query time.
     */
    fun calcPlasmaConcentrationNgMl(
        peptide: Peptide,
        shots: List<Shot>,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double = calcPlasmaConcentrationNgMlAt(peptide, shots, System.currentTimeMillis(), patient)

    fun calcCombinedPlasmaConcentrationNgMlAt(
        peptides: List<Peptide>,
        shots: List<Shot>,
        queryMs: Long,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double {
        // Ids are compared in lowercase, so mixed-case duplicates of one peptide are summed only
        // once. Peptides that are not modeled are ignored.
        val total = peptides.asSequence()
            .filter { it.id.lowercase() in setOf("tirz", "reta") }
            .distinctBy { it.id.lowercase() }
            .fold(0.0) { sum, peptide -> sum + calcPlasmaConcentrationNgMlAt(peptide, shots, queryMs, patient) }
        return if (total.isFinite()) total.coerceAtLeast(0.0) else 0.0
    }


    /**
     * Returns the modeled amount of a single peptide in mg at queryMs.
     *
     * IMPORTANT: This is a dose-mg projection, not a patient concentration.
     *
     * - Retatrutide: single-SC-dose Bateman mg projection.
     * - Tirzepatide: two-compartment systemic mg projection, scaled by the patient's
     *   body size when given. The mg values are model-derived, not concentrations.
     * - Other peptides: 0.
     */
    fun calcModeledLevelMgAt(
        peptide: Peptide,
        shots: List<Shot>,
        queryMs: Long,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double = prepareModeledLevel(peptide, shots, patient)(queryMs)

    /**
     * Filtering, unit conversion and tirzepatide parameter setup are done once. The returned
     * closure can then be evaluated cheaply at many times, which the curve builder relies on.
     */
    private fun prepareModeledLevel(
        peptide: Peptide,
        shots: List<Shot>,
        patient: PatientPkProfile
    ): (Long) -> Double {
        val key = peptide.id.lowercase()
        if (key != "tirz" && key != "reta") return { 0.0 }
        // Non-null only for tirzepatide. The closure uses this null to choose the retatrutide
        // Bateman path.
        val parameters = if (key == "tirz") tirzepatideParameters(patient) else null
        // The same dedupe and unit rules as the concentration path, reduced to pairs of shot time
        // and dose in mg.
        val doses = shots.asSequence()
            .filter { it.peptideId == peptide.id }
            .distinctBy { it.id }
            .mapNotNull { shot -> shotDoseMg(shot, peptide)?.let { shot.timestampMs to it } }
            .toList()

        return { queryMs ->
            var total = 0.0
            for ((timestampMs, doseMg) in doses) {
                val elapsedHours = (queryMs.toDouble() - timestampMs) / 3_600_000.0
                // Shots after the query time are skipped rather than given negative time.
                if (elapsedHours < 0.0) continue
                // Multiplies the dose by a systemic fraction, central plus peripheral, so the
                // result is in mg rather than a concentration.
                total += doseMg * if (parameters != null) {
                    tirzepatideSystemicFractionAtHours(elapsedHours, parameters)
                } else {
                    batemanFractionAtHours(elapsedHours, RETATRUTIDE_HALF_LIFE_HOURS, RETATRUTIDE_TMAX_HOURS)
                }
            }
            if (total.isFinite()) total.coerceAtLeast(0.0) else 0.0
        }
    }

    fun calcCombinedModeledLevelMgAt(
        peptides: List<Peptide>,
        shots: List<Shot>,
        queryMs: Long,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): Double {
        // Reads the combined field of the snapshot, so both peptides go through one dedupe path.
        return calcModeledLevelSnapshotAt(peptides, shots, queryMs, patient).combinedMgEstimate
    }

    /**
     * Snapshot of the tirzepatide and retatrutide modeled-mg values.
     *
     * These values are dose-mg estimates only and are not patient concentrations.
     */
    data class ModeledLevelSnapshot(
        val tirzepatideMgEstimate: Double,
        val retatrutideMgEstimate: Double
    ) {
        /**
         * Computed once at construction. A non-finite or negative sum becomes 0.0.
         */
        val combinedMgEstimate: Double =
            (tirzepatideMgEstimate + retatrutideMgEstimate).takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    }

    /**
     * Returns the tirzepatide and retatrutide modeled-mg values at one instant.
     */
    fun calcModeledLevelSnapshotAt(
        peptides: List<Peptide>,
        shots: List<Shot>,
        queryMs: Long,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): ModeledLevelSnapshot {
        // After the case-insensitive dedupe, the first peptide for each lowercase id is kept and
        // looked up by "tirz" or "reta".
        val byId = peptides.asSequence()
            .filter { it.id.lowercase() in setOf("tirz", "reta") }
            .distinctBy { it.id.lowercase() }
            .associateBy { it.id.lowercase() }
        return ModeledLevelSnapshot(
            tirzepatideMgEstimate = byId["tirz"]?.let { calcModeledLevelMgAt(it, shots, queryMs, patient) } ?: 0.0,
            retatrutideMgEstimate = byId["reta"]?.let { calcModeledLevelMgAt(it, shots, queryMs, patient) } ?: 0.0
        )
    }

    /**
     * Each point is (time ms, ng/mL, whether the time is after the current wall clock). The last
     * flag lets callers split past values from projected ones.
     */
    fun generatePlasmaConcentrationCurve(
        peptide: Peptide,
        shots: List<Shot>,
        startMs: Long,
        endMs: Long,
        stepHours: Double = if (peptide.halfLifeHours < 8.0) 0.5
                            else if (peptide.halfLifeHours < 48.0) 2.0
                            else 6.0,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): List<Triple<Long, Double, Boolean>> {
        val key = peptide.id.lowercase()
        if (key != "tirz" && key != "reta") return emptyList()
        // A non-positive or non-finite step, or an inverted range, would give no usable sampling,
        // so an empty list is returned.
        if (!stepHours.isFinite() || stepHours <= 0.0 || endMs < startMs) return emptyList()
        // The deduped list of this peptide is passed on, so each point scans only the shots that
        // matter.
        val doses = shots.filter { it.peptideId == peptide.id }.distinctBy { it.id }
        if (doses.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        // Hours become ms by truncation; 0.5 h becomes 1,800,000. A step so small that it
        // truncates to 0 returns an empty list.
        val stepMs = (stepHours * 3_600_000.0).toLong()
        if (stepMs <= 0L) return emptyList()
        val points = ArrayList<Triple<Long, Double, Boolean>>()
        var t = startMs
        while (t <= endMs) {
            // Each point recomputes parameters and rescans the shots through the concentration
            // path.
            points += Triple(t, calcPlasmaConcentrationNgMlAt(peptide, doses, t, patient), t > now)
            // Stops before t + stepMs could pass Long.MAX_VALUE and wrap around to a negative
            // time.
            if (t > Long.MAX_VALUE - stepMs) break
            t += stepMs
        }
        return points
    }

    fun generateModeledLevelCurve(
        peptide: Peptide,
        shots: List<Shot>,
        startMs: Long,
        endMs: Long,
        stepHours: Double = if (peptide.halfLifeHours < 8.0) 0.5
                            else if (peptide.halfLifeHours < 48.0) 2.0
                            else 6.0,
        patient: PatientPkProfile = PatientPkProfile.Reference
    ): List<Triple<Long, Double, Boolean>> {
        val key = peptide.id.lowercase()
        if (key != "tirz" && key != "reta") return emptyList()
        if (!stepHours.isFinite() || stepHours <= 0.0 || endMs < startMs) return emptyList()
        val doses = shots.filter { it.peptideId == peptide.id }.distinctBy { it.id }
        if (doses.isEmpty()) return emptyList()
        // Prepared once and evaluated at every point.
        val modeledLevelAt = prepareModeledLevel(peptide, doses, patient)
        val now = System.currentTimeMillis()
        val sweepMs = endMs.toDouble() - startMs
        // Limits the sweep to about 2000 steps. Example: a 365-day range of 31,536,000,000 ms
        // gives a minimum of about 4.38 h, so the 6 h default still applies; a 10-year range
        // forces about 43.8 h.
        val minimumStepMs = kotlin.math.ceil(sweepMs / 2_000.0).toLong()
        // The larger of the requested step and the minimum wins.
        val stepMs = maxOf((stepHours * 3_600_000.0).toLong(), minimumStepMs)
        if (stepMs <= 0L) return emptyList()
        val points = ArrayList<Triple<Long, Double, Boolean>>()
        var t = startMs
        while (t <= endMs) {
            points += Triple(t, modeledLevelAt(t), t > now)
            if (t > Long.MAX_VALUE - stepMs) break
            t += stepMs
        }
        return points
    }

    // Clearances scale with (weight / 70 kg)^0.80; volumes scale with fat-free mass plus a
    // fraction of fat mass. Sex only determines the lean-mass fallback when composition is unavailable.
    private fun tirzepatideParameters(patient: PatientPkProfile): TirzepatideParameters {
        // Resolves weight and possibly body composition from whatever profile fields are valid.
        val body = resolveBodySize(patient)
        // Example: 100 kg gives (100/70)^0.8 ≈ 1.33, so CL ≈ 0.0438 L/h and Q ≈ 0.168 L/h.
        val weightFactor =
            (body.weightKg / TIRZEPATIDE_REFERENCE_BODY_SIZE_KG).pow(TIRZEPATIDE_CLEARANCE_WEIGHT_EXPONENT)
        // This is fat-free mass plus 0.482 of fat mass. It stays null without a
        // composition, and the factor then falls back to 1.0.
        val distributionMassKg = body.composition?.let {
            it.fatFreeMassKg + it.fatMassKg * TIRZEPATIDE_FAT_MASS_FRACTION
        }
        // Example: 60 kg fat-free and 40 kg fat gives 60 + 19.3 = 79.3 kg, a factor of ≈ 1.13 on
        // both Vc and Vp.
        val distributionFactor =
            distributionMassKg?.let { it / TIRZEPATIDE_REFERENCE_BODY_SIZE_KG }
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?: 1.0

        return TirzepatideParameters(
            absorptionRatePerHour = TIRZEPATIDE_ABSORPTION_RATE_PER_HOUR,
            clearanceLPerHour = TIRZEPATIDE_CLEARANCE_L_PER_HOUR * weightFactor,
            intercompartmentalClearanceLPerHour =
                TIRZEPATIDE_INTERCOMPARTMENTAL_CLEARANCE_L_PER_HOUR * weightFactor,
            centralVolumeL = TIRZEPATIDE_CENTRAL_VOLUME_L * distributionFactor,
            peripheralVolumeL = TIRZEPATIDE_PERIPHERAL_VOLUME_L * distributionFactor,
            bioavailability = TIRZEPATIDE_BIOAVAILABILITY
        )
    }

    private fun resolveBodySize(patient: PatientPkProfile): ResolvedBodySize {
        // Weight, height, BMI and fat-free mass must be finite and positive. Fat mass may be zero.
        val directWeight = validPositiveOrNull(patient.weightKg)
        val heightM = validPositiveOrNull(patient.heightCm)?.let { it / 100.0 }
        val bmi = validPositiveOrNull(patient.bmi)
        val leanMass = validPositiveOrNull(patient.fatFreeMassKg)
        val fatMass = validNonNegativeOrNull(patient.fatMassKg)

        // Fat-free mass plus fat mass can stand in for weight.
        val weightFromComposition =
            if (leanMass != null && fatMass != null) leanMass + fatMass else null
        // BMI and height give weight as BMI·h². For example, BMI 25 at 1.80 m gives 81 kg.
        val weightFromBmi =
            if (bmi != null && heightM != null) bmi * heightM * heightM else null
        // The order of preference is a direct weight, then the composition sum, then BMI and
        // height.
        val resolvedWeight = directWeight ?: weightFromComposition ?: weightFromBmi
        // With nothing usable, the 70 kg reference weight is used, which makes the weight factor
        // exactly 1.0.
        val weightKg = resolvedWeight ?: TIRZEPATIDE_REFERENCE_BODY_SIZE_KG

        val composition =
            when {
                // Both masses given are taken as they are, even if a direct weight differs from
                // their sum.
                leanMass != null && fatMass != null -> BodyComposition(leanMass, fatMass)
                // One mass plus a resolved weight gives the other mass by subtraction, but only
                // when the given mass does not exceed the weight.
                leanMass != null && resolvedWeight != null && leanMass <= resolvedWeight ->
                    BodyComposition(leanMass, resolvedWeight - leanMass)
                fatMass != null && resolvedWeight != null && fatMass <= resolvedWeight ->
                    BodyComposition(resolvedWeight - fatMass, fatMass)
                else -> null
            }

        // A given BMI is preferred. Otherwise it is derived from height and the weight chosen
        // above.
        val resolvedBmi = bmi ?: heightM?.let { weightKg / (it * it) }

        // Lean mass is estimated only when there is no composition, the weight was actually
        // resolved rather than defaulted, the BMI is valid and a sex is given.
        val estimatedLeanMass = if (composition == null && resolvedWeight != null && resolvedBmi != null &&
            resolvedBmi.isFinite() && resolvedBmi > 0.0 && patient.biologicalSex != null
        ) {
            // Lean mass = 9270·weight / (intercept + slope·BMI), with a separate pair for each
            // sex. Example: male, 80 kg, BMI 25 gives 741,600 / 12,080 ≈ 61.4 kg lean and 18.6 kg
            // fat.
            val (intercept, bmiSlope) = if (patient.biologicalSex == BiologicalSex.MALE) 6_680.0 to 216.0
            else 8_780.0 to 244.0
            (9_270.0 * weightKg / (intercept + bmiSlope * resolvedBmi)).takeIf {
                // An estimate above body weight would give negative fat mass, so it is discarded.
                it.isFinite() && it > 0.0 && it <= weightKg
            }
        } else {
            null
        }

        return ResolvedBodySize(
            weightKg = weightKg,
            composition = composition ?: estimatedLeanMass?.let { BodyComposition(it, weightKg - it) }
        )
    }

    /**
     * Fraction of one dose in the central compartment. It comes from convolving first-order
     * absorption with the two-exponential response of the central compartment.
     */
    private fun tirzepatideCentralFractionAtHours(
        elapsedHours: Double,
        parameters: TirzepatideParameters
    ): Double {
        if (!elapsedHours.isFinite() || elapsedHours < 0.0) return 0.0
        // Rate constants per hour. These are elimination (CL/Vc), transfer out to peripheral
        // (Q/Vc) and transfer back (Q/Vp).
        val k10 = parameters.clearanceLPerHour / parameters.centralVolumeL
        val k12 = parameters.intercompartmentalClearanceLPerHour / parameters.centralVolumeL
        val k21 = parameters.intercompartmentalClearanceLPerHour / parameters.peripheralVolumeL
        val sum = k10 + k12 + k21
        // α and β are the roots of λ² − (k10+k12+k21)λ + k10·k21. The max() keeps a
        // rounding-negative discriminant from giving NaN.
        val disposition = sqrt(max(sum * sum - 4.0 * k10 * k21, 0.0))
        val alpha = (sum + disposition) / 2.0
        val beta = (sum - disposition) / 2.0
        val ka = parameters.absorptionRatePerHour
        val alphaConvolution = convolution(ka, alpha, elapsedHours)
        val betaConvolution = convolution(ka, beta, elapsedHours)
        val eigenDifference = alpha - beta
        // Equal roots would divide by zero below, so the model gives 0.0 in that case.
        if (!eigenDifference.isFinite() || abs(eigenDifference) < 1e-12) return 0.0

        // F·ka·Σ weight·conv. The weights (α−k21)/(α−β) and (k21−β)/(α−β) sum to 1.
        val amount =
            parameters.bioavailability * ka *
                ((alpha - k21) / eigenDifference * alphaConvolution +
                    (k21 - beta) / eigenDifference * betaConvolution)
        return if (amount.isFinite() && amount >= 0.0) amount else 0.0
    }

    /**
     * The same model as the central fraction, plus the peripheral amount. It gives everything
     * absorbed and not yet eliminated, excluding the depot.
     */
    private fun tirzepatideSystemicFractionAtHours(
        elapsedHours: Double,
        parameters: TirzepatideParameters
    ): Double {
        if (!elapsedHours.isFinite() || elapsedHours < 0.0) return 0.0
        val k10 = parameters.clearanceLPerHour / parameters.centralVolumeL
        val k12 = parameters.intercompartmentalClearanceLPerHour / parameters.centralVolumeL
        val k21 = parameters.intercompartmentalClearanceLPerHour / parameters.peripheralVolumeL
        val sum = k10 + k12 + k21
        val disposition = sqrt(max(sum * sum - 4.0 * k10 * k21, 0.0))
        val alpha = (sum + disposition) / 2.0
        val beta = (sum - disposition) / 2.0
        val ka = parameters.absorptionRatePerHour
        val eigenDifference = alpha - beta
        if (!eigenDifference.isFinite() || abs(eigenDifference) < 1e-12) return 0.0
        val alphaConvolution = convolution(ka, alpha, elapsedHours)
        val betaConvolution = convolution(ka, beta, elapsedHours)
        val centralAmount = parameters.bioavailability * ka *
            ((alpha - k21) / eigenDifference * alphaConvolution +
                (k21 - beta) / eigenDifference * betaConvolution)
        // Peripheral response to a unit central input: k12/(α−β)·(e^(−βt) − e^(−αt)), convolved
        // with absorption.
        val peripheralAmount = parameters.bioavailability * ka * k12 /
            eigenDifference * (betaConvolution - alphaConvolution)
        val amount = centralAmount + peripheralAmount
        return if (amount.isFinite() && amount >= 0.0) amount else 0.0
    }

    /**
     * Returns ∫₀ᵗ e^(−inputRate·τ)·e^(−dispositionRate·(t−τ)) dτ = (e^(−rt) − e^(−kt))/(k − r).
     */
    private fun convolution(inputRate: Double, dispositionRate: Double, elapsedHours: Double): Double {
        val denominator = inputRate - dispositionRate
        // When the two rates nearly match, the closed form divides by about zero. The limit
        // t·e^(−rt) is used instead.
        return if (abs(denominator) < 1e-10) {
            elapsedHours * exp(-dispositionRate * elapsedHours)
        } else {
            (exp(-dispositionRate * elapsedHours) - exp(-inputRate * elapsedHours)) / denominator
        }
    }

    /**
     * The Bateman fraction as in pkContrib, but taking elapsed hours directly so the mg and
     * concentration paths skip timestamp arithmetic.
     */
    private fun batemanFractionAtHours(
        elapsedHours: Double,
        halfLifeHours: Double,
        tmaxHours: Double
    ): Double {
        if (!validInputs(halfLifeHours, tmaxHours) || !elapsedHours.isFinite() || elapsedHours < 0.0) return 0.0
        val ke = ln(2.0) / halfLifeHours
        val ka = solveKa(halfLifeHours, tmaxHours)
        val diff = ka - ke
        val fraction = if (abs(diff) < 1e-6) {
            ka * elapsedHours * exp(-ke * elapsedHours)
        } else {
            (ka / diff) * (exp(-ke * elapsedHours) - exp(-ka * elapsedHours))
        }
        return if (fraction.isFinite() && fraction >= 0.0) fraction else 0.0
    }

    /**
     * Returns the dose in mg, or null when the dose is invalid or the unit is unknown. Callers
     * drop null doses.
     */
    private fun shotDoseMg(shot: Shot, peptide: Peptide): Double? {
        if (!shot.dose.isFinite() || shot.dose < 0.0) return null
        // A blank shot unit falls back to the peptide's unit. Trimming and root-locale lowercasing
        // make "MG " and "mg" match.
        val sourceUnit = shot.unit.ifBlank { peptide.unit }.trim().lowercase(java.util.Locale.ROOT)
        return when (sourceUnit) {
            "mg" -> shot.dose
            "mcg", "ug", "\u03bcg", "\u00b5g" -> shot.dose / 1_000.0
            else -> null
        }
    }

    /**
     * Non-finite or non-positive values count as missing.
     */
    private fun validPositiveOrNull(value: Double?): Double? =
        value?.takeIf { it.isFinite() && it > 0.0 }

    /**
     * Zero is allowed, so a fat mass of 0 still counts as given.
     */
    private fun validNonNegativeOrNull(value: Double?): Double? =
        value?.takeIf { it.isFinite() && it >= 0.0 }

    // ── Tirzepatide: reference-size two-compartment PK model ─────────
    // Fixed parameters at the 70 kg reference body size.
    //
    // Rate constants (1/h):
    //   ka   = 0.0373      (subcutaneous absorption)
    //   k10  = CL / Vc     (elimination from central)
    //   k12  = Q / Vc      (central → peripheral)
    //   k21  = Q / Vp      (peripheral → central)
    //   d = k10 + k12 + k21
    //   disc = sqrt(max(d² − 4·k10·k21, 0))
    //   α = (d + disc) / 2,  β = (d − disc) / 2   (disposition eigenvalues)

    private const val TIRZ_KA  = TIRZEPATIDE_ABSORPTION_RATE_PER_HOUR
    /**
     * Equal to the named reference CL, Q, Vc and Vp ratios, written out as literals.
     */
    private const val TIRZ_K10 = 0.013319838056680161  // CL / Vc
    private const val TIRZ_K12 = 0.05101214574898785   // Q / Vc
    private const val TIRZ_K21 = 0.03165829145728643   // Q / Vp
    private val TIRZ_ALPHA: Double
    private val TIRZ_BETA: Double

    /**
     * Runs at object initialisation. Example: d ≈ 0.0960 and disc ≈ 0.0868 give α ≈ 0.0914 and β ≈
     * 0.00462 per hour. The β phase has a half-life of about 150 h.
     */
    init {
        val d = TIRZ_K10 + TIRZ_K12 + TIRZ_K21
        val disc = sqrt(max(d * d - 4.0 * TIRZ_K10 * TIRZ_K21, 0.0))
        TIRZ_ALPHA = (d + disc) / 2.0
        TIRZ_BETA  = (d - disc) / 2.0
    }

    // Continuous-time convolution integral at hour h after injection
    // Returns ∫₀ʰ exp(−ka·τ) · exp(−rate·(h−τ)) dτ
    private fun tirzConvolution(rate: Double, hours: Double): Double {
        // Same formula as convolution, with ka fixed at the reference absorption rate.
        val diffRate = TIRZ_KA - rate
        return if (abs(diffRate) < 1e-10) {
            hours * exp(-rate * hours)
        } else {
            (exp(-rate * hours) - exp(-TIRZ_KA * hours)) / diffRate
        }
    }

    /**
     * Fraction of a single SC tirzepatide dose in the **systemic** pool (central + peripheral)
     * at the reference body size.
     *
     * contrib = F·ka·( ((α−k₂₁)/(α−β))·conv_α + ((k₂₁−β)/(α−β))·conv_β )
     *         + F·ka·k₁₂/(α−β)·(conv_β − conv_α)
     */
    fun tirzepatideSystemicFraction(
        shotTimestampMs: Long,
        queryMs: Long
    ): Double {
        // Integer ms difference divided into hours. A shot after the query time contributes 0.
        val tHours = (queryMs - shotTimestampMs) / 3_600_000.0
        if (tHours < 0.0) return 0.0
        // Calls the one-argument overload, which uses fixed reference constants and takes no
        // patient profile.
        return tirzepatideSystemicFractionAtHours(tHours)
    }

    /** Internal shared helper — evaluates the model at a given hour offset. */
    private fun tirzepatideSystemicFractionAtHours(tHours: Double): Double {
        if (!tHours.isFinite() || tHours < 0.0) return 0.0

        val convAlpha = tirzConvolution(TIRZ_ALPHA, tHours)
        val convBeta  = tirzConvolution(TIRZ_BETA,  tHours)

        val diffAB = TIRZ_ALPHA - TIRZ_BETA
        // The two weights on the central response. They sum to 1, so the central part starts from
        // the whole absorbed input.
        val ePiAlpha = (TIRZ_ALPHA - TIRZ_K21) / diffAB
        val ePiBeta  = (TIRZ_K21 - TIRZ_BETA)  / diffAB

        val bioavailableKa = TIRZEPATIDE_BIOAVAILABILITY * TIRZ_KA
        // Central plus peripheral amounts, the same result as the parameterised overload at
        // reference size.
        val contrib = bioavailableKa * ( ePiAlpha * convAlpha + ePiBeta * convBeta ) +
            TIRZ_K12 * bioavailableKa / diffAB * (convBeta - convAlpha)

        return if (contrib.isFinite() && contrib >= 0.0) contrib else 0.0
    }

    /**
     * Single-dose peak systemic fraction of the dose.
     * For tirzepatide, computed by direct numerical search over the first 720 hours
     * of the closed-form 2-compartment PK model.
     */

    private val tirzSingleDosePeakFraction: Double by lazy {
        // Initialised on first access, after init has set α and β. The scan then runs only once
        // per process.
        var peak = 0.0
        var h = 0.0
        // 0 to 720 h in 0.25 h steps is 2881 evaluations. The peak is accurate only to that grid.
        while (h <= 720.0) {
            val v = tirzepatideSystemicFractionAtHours(h)
            if (v > peak) peak = v
            h += 0.25  // 15-minute resolution
        }
        peak
    }

    /**
     * Fraction of one dose at its single-dose peak. calcActiveLevelAt divides by it to turn
     * amounts into percentages.
     */
    fun singleDosePeakFraction(peptide: Peptide): Double {
        val key = peptide.id.lowercase()
        if (key == "tirz") return tirzSingleDosePeakFraction
        // For any other id the bioavailability is 1.0, so this is the Bateman peak itself, or 0.0
        // when half-life or tmax is invalid.
        return estimatedBioavailability(peptide) *
            pkSingleDosePeak(peptide.halfLifeHours, peptide.tmaxHours)
    }


    // ── Central PK function ────────────────────────────────────────────

    /**
     * Fraction of one SC dose available systemically at queryMs.
     *
     * For tirzepatide (id "tirz"): uses the reference-size 2-compartment model —
     * see `tirzepatideSystemicFraction`.
     *
     * For other peptides: uses single-path Bateman function scaled by
     * `estimatedBioavailability`.
     */
    fun systemicDoseFraction(
        peptide: Peptide,
        shotTimestampMs: Long,
        queryMs: Long
    ): Double {
        val key = peptide.id.lowercase()
        // Tirzepatide always uses the reference-size model here, regardless of any patient
        // profile.
        val raw = if (key == "tirz") {
            tirzepatideSystemicFraction(shotTimestampMs, queryMs)
        } else {
            val bioavailability = estimatedBioavailability(peptide)
            bioavailability * pkContrib(shotTimestampMs, peptide.halfLifeHours, peptide.tmaxHours, queryMs)
        }
        // Both branches already clamp, and this check repeats the clamp on the product.
        return if (raw.isFinite() && raw >= 0.0) raw else 0.0
    }

    /** Active amount of the peptide, in the peptide's unit, at queryMs. */
    fun calcActiveAmountAt(peptide: Peptide, shots: List<Shot>, queryMs: Long): Double {
        // Every matching shot with a finite, non-negative dose counts. The dose is converted to
        // the peptide's own unit rather than to mg.
        val raw = shots.filter { it.peptideId == peptide.id && it.dose.isFinite() && it.dose >= 0.0 }.sumOf { shot ->
            val sourceUnit = shot.unit.ifBlank { peptide.unit }
            // A conversion that yields null adds 0 for that shot.
            val doseInPeptideUnits = DoseUnits.convert(shot.dose, sourceUnit, peptide.unit) ?: 0.0
            val fraction = systemicDoseFraction(peptide, shot.timestampMs, queryMs)
            doseInPeptideUnits * fraction
        }
        return if (raw.isFinite()) raw.coerceAtLeast(0.0) else 0.0
    }

    /** Active amount at the current time. */
    fun calcActiveMg(peptide: Peptide, shots: List<Shot>): Double = calcActiveAmountAt(peptide, shots, System.currentTimeMillis())

    /**
     * Active amount as a percentage (0–100) of the single-dose peak produced by the
     * peptide's default dose. This is not a measured biological level.
     */
    fun calcActiveLevelAt(peptide: Peptide, shots: List<Shot>, queryMs: Long): Double {
        // Without a positive peak the percentage has no denominator, so the level is 0.0.
        val singleDosePeakFraction = singleDosePeakFraction(peptide)
        if (!singleDosePeakFraction.isFinite() || singleDosePeakFraction <= 0.0) return 0.0
        val dose = peptide.defaultDose
        if (!dose.isFinite() || dose <= 0.0) return 0.0
        // The peak amount one default dose would produce, in the peptide's unit. Example: default
        // 5 and peak fraction 0.6 give 3.0, so a current amount of 1.5 is 50%.
        val peakCmax = dose * singleDosePeakFraction
        val pct = (calcActiveAmountAt(peptide, shots, queryMs) / peakCmax) * 100.0
        // Clamped to 0–100, so overlapping doses above one dose's peak read as 100.
        return if (pct.isFinite()) pct.coerceIn(0.0, 100.0) else 0.0
    }

    /**
     * Uses the device wall clock as the query time.
     */
    fun calcActiveLevel(peptide: Peptide, shots: List<Shot>): Double = calcActiveLevelAt(peptide, shots, System.currentTimeMillis())

    // ── Curve generation ───────────────────────────────────────────────

    fun generateCurve(
        peptide: Peptide, shots: List<Shot>,
        startMs: Long, endMs: Long,
        stepHours: Double = if (peptide.halfLifeHours < 8.0) 0.5
                           else if (peptide.halfLifeHours < 48.0) 2.0
                           else 6.0
    ): List<Triple<Long, Double, Boolean>> {
        // Rejects steps and ranges that would give no usable sampling.
        if (!stepHours.isFinite() || stepHours <= 0.0 || endMs < startMs) return emptyList()
        val doses = shots.filter { it.peptideId == peptide.id }
        if (doses.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        val stepMs = (stepHours * 3_600_000.0).toLong()
        // Only an exact "mcg" unit is divided by 1000 for display; every other unit is passed
        // through unchanged.
        val toCard: (Double) -> Double =
            if (peptide.unit == "mcg") { v -> v / 1000.0 } else { v -> v }
        val points = ArrayList<Triple<Long, Double, Boolean>>()
        var t = startMs
        while (t <= endMs) {
            // The last flag marks points after the current wall-clock time.
            points += Triple(t, toCard(calcActiveAmountAt(peptide, doses, t)), t > now)
            t += stepMs
        }
        return points
    }

    /**
     * Both values must be finite and strictly positive. This guards the ln(2)/halfLife division
     * and the Z target in solveKa.
     */
    private fun validInputs(halfLifeHours: Double, tmaxHours: Double): Boolean =
        halfLifeHours.isFinite() && halfLifeHours > 0.0 && tmaxHours.isFinite() && tmaxHours > 0.0

}
