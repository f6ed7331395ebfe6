package com.GQ.PineapplePeps.util

import java.util.Locale
import kotlin.math.pow

internal fun Double.formatCalculationNumber(decimals: Int): String {
    if (!isFinite()) return "—"

    val smallestShownValue = 10.0.pow(-decimals.toDouble())
    // Positive values that would round to zero show three significant digits instead, e.g. 0.0004
    // at 2 decimals gives "0.000400".
    if (this > 0.0 && this < smallestShownValue) {
        return "%.3g".format(Locale.US, this)
    }

    return "%.${decimals}f".format(Locale.US, this)
        .let { if (decimals > 0) it.trimEnd('0').trimEnd('.') else it }
}
