package com.GQ.PineapplePeps.data.model

/**
 * Fields are not checked here; sanitized() replaces blank, non-finite or out-of-range values with
 * defaults.
 */
data class Peptide(
    override val id: String,
    val name: String,
    val defaultDose: Double,
    /** Free-text unit, e.g. "mg" / "mcg". */
    val unit: String,
    /** Schedule cadence, e.g. "As needed". */
    val frequency: String,
    /** Elimination half-life (t½) in hours. */
    val halfLifeHours: Double,
    /** Absorption time-to-max (Tmax) in hours. */
    val tmaxHours: Double,
    /** Display color as a "#RRGGBB" or "#RRGGBBAA" hex string. */
    val colorHex: String,
    /** True for built-in peptides; user-added peptides keep false. */
    val isBuiltIn: Boolean = false,
    /** Last-modified time in epoch millis. */
    override val lastModifiedMs: Long = System.currentTimeMillis(),
) : Syncable
