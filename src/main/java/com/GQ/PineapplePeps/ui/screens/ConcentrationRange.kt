/*
 * Lists the concentration graph's viewing windows, each with a label and a lookback in
 * milliseconds; ALL has no limit (null).
 */
package com.GQ.PineapplePeps.ui.screens

/** Viewing-window options for the concentration graph. */
internal enum class ConcentrationRange(val label: String, val lookbackMs: Long?) {
    H24("Last 24h", 24L * 3_600_000L),
    M1("1 month", 30L * 24 * 3_600_000L),
    M3("3 months", 90L * 24 * 3_600_000L),
    M6("6 months", 180L * 24 * 3_600_000L),
    ALL("All time", null),
}
