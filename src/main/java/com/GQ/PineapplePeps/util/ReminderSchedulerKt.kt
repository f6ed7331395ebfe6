package com.GQ.PineapplePeps.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * The default cadence is derived from intervalDays, so 3 gives 72 hours. A value below 1 is
 * treated as 1.
 */
fun calculateNextReminderAt(
    now: ZonedDateTime,
    lastShotTimestampMs: Long?,
    intervalDays: Int,
    hour: Int,
    minute: Int,
    cadence: DoseSchedule = DoseSchedule(intervalDays.coerceAtLeast(1) * 24L, intervalDays.coerceAtLeast(1).toLong())
): ZonedDateTime {
    val baseDate: LocalDate = lastShotTimestampMs
        ?.let { Instant.ofEpochMilli(it).atZone(now.zone).toLocalDate() }
        ?: now.toLocalDate()

    val intendedTime = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
    // With a last shot, the candidate is one cadence after that shot's date at the chosen time.
    // Without one, it is today at that time.
    val scheduledFromBase = ZonedDateTime.of(baseDate, intendedTime, now.zone)
        .let { if (lastShotTimestampMs == null) it else cadence.advance(it) }
    return cadence.nextAfter(scheduledFromBase, now)
}
