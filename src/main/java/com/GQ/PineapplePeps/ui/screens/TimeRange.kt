/*
 * Fixed time periods with display labels and day counts; ALL has null days.
 */
package com.GQ.PineapplePeps.ui.screens

internal enum class TimeRange(val label: String, val days: Int?) {
    M1("1 month", 30), M3("3 months", 90), M6("6 months", 180), ALL("All time", null)
}
