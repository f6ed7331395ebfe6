/*
 * Labels how old a timestamp is, using calendar days in the given zone once the date differs and
 * otherwise minutes or hours. Future times and ages under two minutes show as just now.
 */
package com.GQ.PineapplePeps.util

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

fun formatRelativeAge(
    timestampMs: Long,
    nowMs: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault()
): String {
    if (timestampMs >= nowMs) return "just now"
    // Counts date changes, not 24-hour spans, so 23:50 yesterday to 00:10 today gives 1d ago.
    val dayDiff = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(timestampMs).atZone(zoneId).toLocalDate(),
        Instant.ofEpochMilli(nowMs).atZone(zoneId).toLocalDate()
    )
    if (dayDiff >= 1) return "${dayDiff}d ago"
    val minutes = (nowMs - timestampMs) / 60_000L
    return when {
        minutes < 2L -> "just now"
        minutes < 60L -> "${minutes}m ago"
        else -> "${minutes / 60L}h ago"
    }
}
