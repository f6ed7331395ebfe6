/*
 * Posts a peptide's dose reminder as a WorkManager job and then asks ReminderScheduler to queue
 * the next one. The input data carries the peptide id, the profile the work was queued under and,
 * optionally, a display name and dose. The job ends early with success, so WorkManager does not
 * retry it, when that profile is not the active one, when the peptide is gone from the profile's
 * database, or when its reminder config is missing or disabled. The next run is computed from the
 * config's hour, minute and interval together with the latest logged shot.
 */
package com.GQ.PineapplePeps.worker

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.data.db.AppDatabase
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.util.ReminderScheduler
import com.GQ.PineapplePeps.util.loadReminders
import kotlinx.coroutines.flow.first

/**
 * Posts one peptide's dose reminder, then queues the next one through ReminderScheduler.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Failure is returned only when the input lacks the ids needed to find anything; every other
     * early exit is a success that ends this reminder chain.
     */
    override suspend fun doWork(): Result {
        val peptideId = inputData.getString("peptide_id") ?: return Result.failure()
        val profile = inputData.getString("profile") ?: return Result.failure()
        // Work queued for another local profile is left alone; that profile reconciles its own.
        if (profile != LocalProfiles.active(applicationContext)) return Result.success()
        // The database is opened for the queued profile, which at this point is the active one.
        val db = AppDatabase.getInstance(applicationContext, profile)
        // A peptide deleted since queuing gets no notification and no next reminder from this run.
        val peptide = db.peptideDao().getById(peptideId) ?: return Result.success()
        // A missing or disabled entry means reminders for this peptide were turned off after the
        // work was queued, so nothing is posted or rescheduled.
        val config = loadReminders(applicationContext)[peptideId]
        if (config == null || !config.enabled) return Result.success()

        // The name passed with the work takes precedence over the stored name; a null dose gives
        // the shorter text.
        notify(peptideId, inputData.getString("peptide_name") ?: peptide.name, inputData.getString("dose"))
        // first() takes one snapshot of the shot flow; maxOfOrNull yields null when the peptide
        // has no shots, and shots at 1000 and 5000 give 5000.
        val lastShotMs = db.shotDao().getForPeptide(peptideId).first().maxOfOrNull { it.timestampMs }
        // Rescheduling happens after the notification, and only when the notification path above
        // was reached.
        ReminderScheduler.schedule(
            applicationContext,
            peptide,
            config.hour,
            config.minute,
            config.intervalDays,
            lastShotTimestampMs = lastShotMs,
            continueCurrentWork = true
        )
        return Result.success()
    }

    /**
     * Returns without posting when permission is lacking; the next reminder is still scheduled by
     * doWork.
     */
    private fun notify(peptideId: String, name: String, dose: String?) {
        // Below API 33, notifications need no runtime permission.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        if (!canPost) return
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-activity context;
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Keyed by the peptide id's hash, so each peptide has its own PendingIntent;
        // UPDATE_CURRENT reuses a matching one with this intent's data, and IMMUTABLE is required
        // from API 31.
        val pending = PendingIntent.getActivity(
            applicationContext,
            peptideId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On API 26 and up the notification appears only if a channel with this id exists.
        val notification = NotificationCompat.Builder(applicationContext, "pineapple_peps_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Time for $name")
            .setContentText(if (dose != null) "Your $dose dose is due." else "Your dose is due.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Using the same id per peptide means a new reminder replaces that peptide's earlier one
        // rather than piling up.
        NotificationManagerCompat.from(applicationContext).notify(peptideId.hashCode(), notification)
    }
}
