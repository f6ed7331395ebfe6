package com.GQ.PineapplePeps.util

/**
 * hour and minute are not range-checked here; intervalDays defaults to 7.
 */
data class ReminderConfig(
    val enabled: Boolean,
    val hour: Int,
    val minute: Int,
    val intervalDays: Int = 7
)
