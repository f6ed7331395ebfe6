/*
 * Schedules one delayed ReminderWorker per peptide through WorkManager. reconcile walks the stored
 * reminder configs, cancels those that are disabled, hidden or whose peptide is gone, and passes
 * the rest to schedule with each peptide's latest shot time. schedule turns the frequency into a
 * cadence, asks calculateNextReminderAt for the next instant and enqueues the work. Each request
 * is both tagged and uniquely named, so cancel stops one peptide by name while cancelAll clears
 * all of them by tag.
 */
package com.GQ.PineapplePeps.util

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.worker.ReminderWorker
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object ReminderScheduler {

    private const val WORK_TAG = "pineapple-dose-reminder"

    fun schedule(
        context: Context,
        peptide: Peptide,
        hour: Int,
        minute: Int,
        intervalDays: Int = 7,
        lastShotTimestampMs: Long? = null,
        continueCurrentWork: Boolean = false
    ) {
        // A frequency that cannot be parsed into a cadence means no reminder at all, so pending
        // work for this peptide is cancelled instead of left to fire.
        val cadence = DoseSchedule.parse(peptide.frequency)
        if (cadence == null) {
            cancel(context, peptide.id)
            return
        }

        val now = ZonedDateTime.now()
        val nextAt = calculateNextReminderAt(
            now,
            lastShotTimestampMs,
            intervalDays,
            hour,
            minute,
            cadence
        )
        // A target already in the past gives a negative duration; clamping to zero runs the worker
        // at once.
        val delayMs = Duration.between(now, nextAt).toMillis().coerceAtLeast(0L)

        val inputData = Data.Builder()
            .putString("peptide_id", peptide.id)
            .putString("peptide_name", peptide.name)
            .putString("dose", "${peptide.defaultDose}${peptide.unit}")
            .putString("profile", LocalProfiles.active(context))
            .build()

        val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .addTag(WORK_TAG)
            .setInputData(inputData)
            .build()

        // REPLACE drops any pending reminder for this peptide, while APPEND_OR_REPLACE queues
        // after the existing work, or replaces it if that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(peptide.id),
            if (continueCurrentWork) {
                ExistingWorkPolicy.APPEND_OR_REPLACE
            } else {
                ExistingWorkPolicy.REPLACE
            },
            request
        )
    }

    fun reconcile(
        context: Context,
        peptides: List<Peptide>,
        shots: List<Shot>,
        hiddenPeptideIds: Set<String>
    ) {
        val peptideMap = peptides.associateBy { it.id }
        // Only the newest timestamp per peptide is kept; a peptide with no shots has no entry, so
        // schedule gets null and counts from today.
        val lastShots = shots.groupBy { it.peptideId }
            .mapValues { (_, peptideShots) -> peptideShots.maxOf { it.timestampMs } }

        loadReminders(context).forEach { (peptideId, storedConfig) ->
            val peptide = peptideMap[peptideId]
            if (!storedConfig.enabled || peptide == null || peptideId in hiddenPeptideIds) {
                cancel(context, peptideId)
                return@forEach
            }
            // The interval always follows the peptide's current frequency; the config is saved
            // only when that changed it.
            val intervalDays = defaultReminderIntervalDays(peptide.frequency)
            val config = storedConfig.copy(intervalDays = intervalDays)
            if (config != storedConfig) {
                saveReminder(context, peptideId, config)
            }
            schedule(
                context,
                peptide,
                config.hour,
                config.minute,
                config.intervalDays,
                lastShotTimestampMs = lastShots[peptideId]
            )
        }
    }

    fun cancel(context: Context, peptideId: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(peptideId))
    }

    fun cancelAll(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
        // Also cancel by name for any peptides still registered
        loadReminders(context).keys.forEach { cancel(context, it) }
    }

    private fun workName(peptideId: String) = "reminder_$peptideId"
}

/**
 * Without an explicit cadence, one is built from intervalDays floored at one, so 0 gives
 * DoseSchedule(24, 1).
 */
fun calculateNextReminderAt(
    now: ZonedDateTime,
    lastShotTimestampMs: Long?,
    intervalDays: Int,
    hour: Int,
    minute: Int,
    cadence: DoseSchedule = DoseSchedule(intervalDays.coerceAtLeast(1) * 24L, intervalDays.coerceAtLeast(1).toLong())
): ZonedDateTime {
    // The last shot's calendar date in now's zone is used and its time of day is dropped; with no
    // shot, today is used.
    val baseDate: LocalDate = lastShotTimestampMs
        ?.let { Instant.ofEpochMilli(it).atZone(now.zone).toLocalDate() }
        ?: now.toLocalDate()

    // Clamping keeps LocalTime.of from throwing, e.g. 25:70 becomes 23:59.
    val intendedTime = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
    val scheduledFromBase = ZonedDateTime.of(baseDate, intendedTime, now.zone)
        .let { if (lastShotTimestampMs == null) it else cadence.advance(it) }
    return cadence.nextAfter(scheduledFromBase, now)
}
