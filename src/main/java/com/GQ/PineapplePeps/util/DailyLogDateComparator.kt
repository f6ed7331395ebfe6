/*
 * Sorts daily logs in ascending order of their date value, using its natural ordering.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.DailyLog

internal class DailyLogDateComparator : Comparator<DailyLog> {
    override fun compare(a: DailyLog, b: DailyLog): Int {
        return compareValues(a.date, b.date)
    }
}
