package com.GQ.PineapplePeps.ui.screens

import com.GQ.PineapplePeps.util.ReportGenerator
import com.GQ.PineapplePeps.util.ReportSections
import com.GQ.PineapplePeps.util.SelectedReportData

/** Generate the HTML report document from an already-loaded selected-report payload. */
internal fun buildReportHtml(
    data: SelectedReportData,
    sections: ReportSections,
    scopeLabel: String
): String = ReportGenerator.generate(
    data.peptides, data.shots, data.weights, data.dailyLogs, sections, scopeLabel,
    modelHistory = data.modelHistory, rangeStartMs = data.rangeStartMs
)
