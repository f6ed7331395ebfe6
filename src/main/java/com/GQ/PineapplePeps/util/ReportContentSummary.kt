/*
 * Holds record counts for a report and renders them as a one-line summary.
 */
package com.GQ.PineapplePeps.util

data class ReportContentSummary(
    val injectionCount: Int,
    val weightCount: Int,
    val healthConnectWeightCount: Int,
    val dailyLogCount: Int
) {
    /**
     * healthConnectWeightCount is not added here; description shows it only as a note on the
     * weight count.
     */
    val totalRecordCount: Int get() = injectionCount + weightCount + dailyLogCount

    fun description(): String {
        val hcSuffix = if (healthConnectWeightCount > 0) {
            " ($healthConnectWeightCount from Health Connect)"
        } else {
            ""
        }
        return "${quantity(injectionCount, "injection")} • " +
            "${quantity(weightCount, "weight entry", "weight entries")}$hcSuffix • " +
            quantity(dailyLogCount, "daily log")
    }

    /**
     * The plural defaults to singular plus "s", so quantity(2, "daily log") gives "2 daily logs".
     */
    private fun quantity(count: Int, singular: String, plural: String = "${singular}s"): String =
        "$count ${if (count == 1) singular else plural}"
}
