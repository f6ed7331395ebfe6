/*
 * Normalizes dose unit spellings, converts doses between mg and mcg, and formats calculated
 * numbers as US-locale text for display.
 */
package com.GQ.PineapplePeps.util

import java.util.Locale
import kotlin.math.pow

internal object DoseUnits {

    /**
     * Micro-sign spellings and "ug" become "mcg"; any other unit is only trimmed and lowercased.
     */
    fun normalized(unit: String): String = when (unit.trim().lowercase()) {
        "µg", "μg", "ug" -> "mcg"
        else -> unit.trim().lowercase()
    }

    fun convert(value: Double, from: String, to: String): Double? {
        // Negative, NaN or infinite doses yield null.
        if (!value.isFinite() || value < 0.0) return null

        val normalizedFrom = normalized(from)
        val normalizedTo = normalized(to)

        val converted = when {
            normalizedFrom == normalizedTo -> value
            normalizedFrom == "mg" && normalizedTo == "mcg" -> value * 1_000.0
            normalizedFrom == "mcg" && normalizedTo == "mg" -> value / 1_000.0
            else -> null
        }
        // An overflow to infinity, as from a huge mg value times 1,000, returns null.
        return converted?.takeIf { it.isFinite() }
    }
}

internal fun Double.formatCalculationNumber(decimals: Int): String {
    if (!isFinite()) return "—"

    val smallestShownValue = 10.0.pow(-decimals.toDouble())
    // With 2 decimals, 0.004 would print as "0.00", so tiny positive values use three significant
    // digits instead.
    if (this > 0.0 && this < smallestShownValue) {
        return "%.3g".format(Locale.US, this)
    }

    return "%.${decimals}f".format(Locale.US, this)
        .let { if (decimals > 0) it.trimEnd('0').trimEnd('.') else it }
}
