/*
 * Registers the background update check with WorkManager: a unique periodic AppUpdateWorker every
 * 84 hours on a connected network. A one-off run is added when the stored last-check time makes
 * shouldRunAutomaticUpdateCheck return true. Both requests share the same network constraint, and
 * their unique names let schedule be called repeatedly without stacking duplicate work.
 */
package com.GQ.PineapplePeps.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.GQ.PineapplePeps.data.model.shouldRunAutomaticUpdateCheck
import com.GQ.PineapplePeps.worker.AppUpdateWorker
import java.util.concurrent.TimeUnit

object AppUpdateScheduler {
    private const val PERIODIC_WORK_NAME = "pineapple_app_update_periodic"
    private const val STALE_CHECK_WORK_NAME = "pineapple_app_update_stale_check"
    private const val REPEAT_HOURS = 84L

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val periodic = PeriodicWorkRequestBuilder<AppUpdateWorker>(
            REPEAT_HOURS,
            TimeUnit.HOURS,
        ).setConstraints(constraints).build()
        val workManager = WorkManager.getInstance(appContext)
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic,
        )

        val prefs = appContext.getSharedPreferences("pineapple_app_updates", Context.MODE_PRIVATE)
        // Reads 0 when no check has been recorded; the interval passed on is 84 hours in ms,
        // 302,400,000.
        val lastCheck = prefs.getLong("last_checked_ms", 0L)
        if (shouldRunAutomaticUpdateCheck(
                lastCheck,
                System.currentTimeMillis(),
                TimeUnit.HOURS.toMillis(REPEAT_HOURS),
            )
        ) {
            val staleCheck = OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setConstraints(constraints)
                .build()
            workManager.enqueueUniqueWork(
                STALE_CHECK_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                staleCheck,
            )
        }
    }
}
