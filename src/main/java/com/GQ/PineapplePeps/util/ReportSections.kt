/*
 * Per-section report switches, all true by default, plus an integer shot log limit that defaults
 * to 50.
 */
package com.GQ.PineapplePeps.util

data class ReportSections(
    val overview: Boolean = true,
    val levels: Boolean = true,
    val weightChart: Boolean = true,
    val concChart: Boolean = true,
    val escalation: Boolean = true,
    val sideEffects: Boolean = true,
    val nutrition: Boolean = true,
    val shotLog: Boolean = true,
    val shotLogLimit: Int = 50
)
