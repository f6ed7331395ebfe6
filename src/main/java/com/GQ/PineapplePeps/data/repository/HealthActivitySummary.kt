/*
 * Activity totals where null means no value, plus the names of contributing sources.
 */
package com.GQ.PineapplePeps.data.repository

data class HealthActivitySummary(
    val steps: Long? = null,
    val distanceMiles: Double? = null,
    val activeCalories: Double? = null,
    val sourceNames: List<String> = emptyList()
)
