package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

/**
 * modelHistory defaults to shots, so callers that give no wider history get just the range shots.
 * rangeStartMs stays null unless it is given.
 */
internal data class SelectedReportData(
    val peptides: List<Peptide>,
    val shots: List<Shot>,
    val weights: List<WeightEntry>,
    val dailyLogs: List<DailyLog>,
    val summary: ReportContentSummary,
    // Dose history of the selected peptides, not limited to the report range.
    val modelHistory: List<Shot> = shots,
    // Start of the report range in epoch milliseconds.
    val rangeStartMs: Long? = null
)
