/*
 * Holds one bug report: its form text, reporter identity, creation time, status and optional
 * device diagnostics.
 */
package com.GQ.PineapplePeps.data.model

data class BugReport(
    val id: String,
    val title: String,
    val area: String,
    val description: String,
    val stepsToReproduce: String,
    val expectedBehavior: String,
    val contactEmail: String,
    val reporterUid: String?,
    val installationId: String,
    val createdAtMs: Long,
    val status: String = "new",
    val diagnosticsIncluded: Boolean,
    val diagnostics: BugReportDiagnostics? = null,
)

/**
 * Shared default for diagnosticsIncluded, since the data class gives that field no default.
 */
const val DEFAULT_BUG_REPORT_DIAGNOSTICS_INCLUDED = false
