/*
 * Builds the report HTML on the Default dispatcher and writes the outcome into the caller's
 * Compose state. On success it stores the HTML and swaps the config view for the preview. On
 * failure it sets an error message.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.runtime.MutableState
import com.GQ.PineapplePeps.util.ReportSections
import com.GQ.PineapplePeps.util.SelectedReportData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateReport(
    data: SelectedReportData,
    sections: ReportSections,
    scopeLabel: String,
    htmlReport: MutableState<String>,
    showConfig: MutableState<Boolean>,
    showPreview: MutableState<Boolean>,
    reportError: MutableState<String>,
    isGeneratingReport: MutableState<Boolean>
) {
    runCatching { withContext(Dispatchers.Default) { buildReportHtml(data, sections, scopeLabel) } }
        .onSuccess { html -> htmlReport.value = html; showConfig.value = false; showPreview.value = true }
        .onFailure { e ->
            reportError.value = e.message ?: "The report could not be generated. Try a shorter date range."
        }
    // Reset whether generation succeeded or failed.
    isGeneratingReport.value = false
}
