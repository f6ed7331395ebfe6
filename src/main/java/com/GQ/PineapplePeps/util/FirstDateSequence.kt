package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Yields the date of the first shot, first weight entry and first daily log, where present. */
internal fun firstDateSequence(
    safeShots: List<Shot>,
    safeWeights: List<WeightEntry>,
    safeDailyLogs: List<DailyLog>,
    zone: ZoneId
): Sequence<LocalDate> = sequence {
    // Treats each list's first element as its earliest, so lists must be sorted oldest first.
    safeShots.firstOrNull()?.let { yield(Instant.ofEpochMilli(it.timestampMs).atZone(zone).toLocalDate()) }
    safeWeights.firstOrNull()?.let { yield(Instant.ofEpochMilli(it.timestampMs).atZone(zone).toLocalDate()) }
    // Parsed as ISO text without the zone; unparseable text throws.
    safeDailyLogs.firstOrNull()?.let { yield(LocalDate.parse(it.date)) }
}
