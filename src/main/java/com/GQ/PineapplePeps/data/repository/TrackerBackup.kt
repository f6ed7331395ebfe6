/*
 * Groups the tracker's record lists and settings into one value for backup, tagged with a format
 * version.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

/**
 * formatVersion defaults to 1 when a caller leaves it out.
 */
data class TrackerBackup(
    val peptides: List<Peptide>,
    val shots: List<Shot>,
    val weights: List<WeightEntry>,
    val dailyLogs: List<DailyLog>,
    val settings: Settings,
    val formatVersion: Int = 1
)
