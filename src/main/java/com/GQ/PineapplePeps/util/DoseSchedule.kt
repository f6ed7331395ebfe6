package com.GQ.PineapplePeps.util

import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * [hours] is the interval between doses, used to compute when the next dose
 * falls due. [calendarDays] is set only for schedules advanced calendar days at
 * a time (weekly, EOD); when null the interval is a rolling number of hours that
 * spans across day boundaries.
 */
data class DoseSchedule(val hours: Long, val calendarDays: Long? = null) {

    /** Moves [anchor] forward by [count] intervals of this schedule. */
    fun advance(anchor: ZonedDateTime, count: Long = 1): ZonedDateTime =
        calendarDays?.let { anchor.plusDays(it * count) } ?: anchor.plusHours(hours * count)

    /**
     * Next scheduled dose after [now], given the first dose falls at [anchor].
     * Returns [anchor] itself if it is still in the future.
     */
    fun nextAfter(anchor: ZonedDateTime, now: ZonedDateTime): ZonedDateTime {
        if (anchor.isAfter(now)) return anchor
        // Calendar schedules count local dates, so a weekly dose keeps its wall-clock time across
        // clock changes. Hour schedules count elapsed hours. Both divisions round down.
        val missed = calendarDays?.let { ChronoUnit.DAYS.between(anchor.toLocalDate(), now.toLocalDate()) / it }
            ?: (Duration.between(anchor, now).toHours() / hours)
        val candidate = advance(anchor, missed.coerceAtLeast(0))
        // The rounded-down count can land at or before now. For example, with a weekly anchor at
        // Monday 9:00 and now the next Monday at 10:00, the candidate is 9:00, so one more week is
        // added.
        return if (candidate.isAfter(now)) candidate else advance(candidate, 1)
    }

    companion object {
        /**
         * Parses a frequency label, including the "every N days" form.
         * Returns null for frequencies it cannot interpret.
         */
        fun parse(frequency: String): DoseSchedule? {
            // Matching ignores case and surrounding spaces, so "Weekly" and " EOD " both parse.
            return when (frequency.trim().lowercase()) {
                "daily" -> DoseSchedule(24, 1)
                "eod", "every other day" -> DoseSchedule(48, 2)
                "2x daily", "twice daily" -> DoseSchedule(12)
                "3x daily" -> DoseSchedule(8)
                "3x/week" -> DoseSchedule(56)
                "2x/week" -> DoseSchedule(84)
                "weekly" -> DoseSchedule(168, 7)
                "every 2 weeks", "biweekly" -> DoseSchedule(336, 14)
                "monthly" -> DoseSchedule(720, 30)
                else -> {
                    // Generalized "every N days" support (e.g. "every 3 days", "every 5 days")
                    val m = Regex("""every (\d+) days?""").matchEntire(frequency.trim().lowercase())
                    val n = m?.groupValues?.get(1)?.toLongOrNull()
                    // N must be 1..3650. A digit string too long for a Long gives null from
                    // toLongOrNull and is rejected.
                    if (n != null && n in 1..3650) DoseSchedule(n * 24, n) else null
                }
            }
        }
    }
}
