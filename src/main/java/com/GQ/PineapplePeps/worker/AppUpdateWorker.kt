package com.GQ.PineapplePeps.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.GQ.PineapplePeps.data.repository.AppUpdateRepository

/**
 * Periodic and catch-up update check scheduled by AppUpdateScheduler. A failed check is retried
 * with WorkManager's backoff.
 */
class AppUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (AppUpdateRepository(applicationContext).checkNow().isSuccess) Result.success() else Result.retry()
}
