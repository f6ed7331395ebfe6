/*
 * Stores one reminder per peptide id in the active profile's SharedPreferences file, as a
 * comma-separated string of enabled, hour, minute and interval days. saveReminder writes that
 * string, and loadReminders parses each entry back, dropping malformed ones and clamping fields
 * into range.
 */
package com.GQ.PineapplePeps.util

import android.content.Context
import com.GQ.PineapplePeps.data.repository.LocalProfiles

data class ReminderConfig(
    val enabled: Boolean,
    val hour: Int,
    val minute: Int,
    val intervalDays: Int = 7
)

private const val PREF_REMINDERS = "pineapple_reminders"

/**
 * Converts the parsed schedule's hours to whole days and falls back to 168 hours (7 days) when
 * parsing yields null. For example, 36 hours truncates to 1 day, and anything under 24 hours is
 * raised to 1.
 */
fun defaultReminderIntervalDays(frequency: String): Int =
    ((DoseSchedule.parse(frequency)?.hours ?: 168L) / 24)
        .toInt()
        .coerceAtLeast(1)

fun loadReminders(context: Context): Map<String, ReminderConfig> {
    val prefs = context.getSharedPreferences(
        LocalProfiles.preferencesName(PREF_REMINDERS, LocalProfiles.active(context)),
        Context.MODE_PRIVATE
    )
    // Skips non-string values and entries that lack exactly four parts. Fields that do not parse
    // default to disabled, 8:00 and 7 days.
    return prefs.all.mapNotNull { (key, value) ->
        val parts = (value as? String)?.split(",") ?: return@mapNotNull null
        if (parts.size != 4) return@mapNotNull null
        val config = ReminderConfig(
            enabled = parts[0].toBooleanStrictOrNull() ?: false,
            hour = parts[1].toIntOrNull()?.coerceIn(0, 23) ?: 8,
            minute = parts[2].toIntOrNull()?.coerceIn(0, 59) ?: 0,
            intervalDays = (parts[3].toIntOrNull() ?: 7).coerceAtLeast(1)
        )
        key to config
    }.toMap()
}

fun saveReminder(context: Context, peptideId: String, config: ReminderConfig) {
    context.getSharedPreferences(
        LocalProfiles.preferencesName(PREF_REMINDERS, LocalProfiles.active(context)),
        Context.MODE_PRIVATE
    )
        .edit()
        .putString(
            peptideId,
            "${config.enabled},${config.hour},${config.minute},${config.intervalDays}"
        )
        .apply()
}
