/*
 * Repairs a Peptide field by field: blank text gets fixed defaults, bad numbers get the constants
 * below, and colors are normalized.
 */
package com.GQ.PineapplePeps.data.model

const val DEFAULT_PEPTIDE_COLOR_HEX = "#4EADC9"
const val DEFAULT_PEPTIDE_HALF_LIFE_HOURS = 4.0
const val DEFAULT_PEPTIDE_TMAX_HOURS = 1.0

/**
 * Dose may be 0, but half-life and Tmax must be above 0, so NaN or 0 falls back to the default.
 */
fun Peptide.sanitized(): Peptide = copy(
    name = name.nonBlankOrDefault("Peptide"),
    defaultDose = defaultDose.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
    unit = unit.nonBlankOrDefault("mg"),
    frequency = frequency.nonBlankOrDefault("As needed"),
    halfLifeHours = halfLifeHours.takeIf { it.isFinite() && it > 0.0 }
        ?: DEFAULT_PEPTIDE_HALF_LIFE_HOURS,
    tmaxHours = tmaxHours.takeIf { it.isFinite() && it > 0.0 } ?: DEFAULT_PEPTIDE_TMAX_HOURS,
    colorHex = normalizedPeptideColorHex(colorHex),
)

/**
 * Trims, then uppercases a valid 6- or 8-digit hex color, so " #4eadc9 " becomes "#4EADC9"; null
 * or any other input yields the default.
 */
fun normalizedPeptideColorHex(hex: String?): String {
    val normalized = hex?.trim()
    return if (normalized != null && PEPTIDE_COLOR_HEX_PATTERN.matches(normalized)) {
        normalized.uppercase()
    } else {
        DEFAULT_PEPTIDE_COLOR_HEX
    }
}

private fun String?.nonBlankOrDefault(default: String): String =
    this?.trim()?.takeIf(String::isNotEmpty) ?: default

private val PEPTIDE_COLOR_HEX_PATTERN = Regex("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$")
