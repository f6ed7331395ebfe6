/*
 * Posts a notification about a newer app release and opens a download page when tapped. Critical
 * releases use a high-importance channel and normal ones use a default channel, so createChannels
 * should run first. notifyIfNeeded asks shouldNotifyAboutRelease whether to notify, using the
 * installed version code and the last notified version and criticality from SharedPreferences. It
 * then checks that the app may post, shows the notice and records that release. cancel clears the
 * notice by its fixed id.
 */
package com.GQ.PineapplePeps.data.repository

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.GQ.PineapplePeps.BuildConfig
import com.GQ.PineapplePeps.data.model.AppRelease
import com.GQ.PineapplePeps.data.model.shouldNotifyAboutRelease

object AppUpdateNotifier {
    const val CHANNEL_ID = "pineapple_peps_updates"
    const val CRITICAL_CHANNEL_ID = "pineapple_peps_critical_updates"

    /**
     * With one fixed id, a newer notice replaces the earlier one instead of stacking, and cancel
     * can clear it.
     */
    private const val NOTIFICATION_ID = 4800
    private const val KEY_LAST_NOTIFIED_VERSION = "last_notified_version_code"
    private const val KEY_LAST_NOTIFICATION_CRITICAL = "last_notification_was_critical"

    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val normal = NotificationChannel(
            CHANNEL_ID,
            "App updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Occasional notices when a new PineapplePeps version is available"
        }
        val critical = NotificationChannel(
            CRITICAL_CHANNEL_ID,
            "Critical app updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Important PineapplePeps update notices"
        }
        manager.createNotificationChannels(listOf(normal, critical))
    }

    fun notifyIfNeeded(context: Context, prefs: SharedPreferences, release: AppRelease) {
        // Before anything has been recorded, the stored version reads as 0 and criticality as
        // false.
        if (!shouldNotifyAboutRelease(
                BuildConfig.VERSION_CODE,
                prefs.getInt(KEY_LAST_NOTIFIED_VERSION, 0),
                prefs.getBoolean(KEY_LAST_NOTIFICATION_CRITICAL, false),
                release
            )
        ) return

        // Below Android 13 no runtime permission is needed; from 13 on, POST_NOTIFICATIONS must be
        // granted.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        val notificationManager = NotificationManagerCompat.from(context)
        // Returning here leaves prefs untouched, so the same release is checked again on a later
        // call.
        if (!canPost || !notificationManager.areNotificationsEnabled()) return

        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://downloads.example/#install")
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Using the version code as request code keeps one PendingIntent per release, and
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        val pending = PendingIntent.getActivity(
            context,
            release.versionCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val body = if (release.critical) {
            "An important PineapplePeps update is ready. Open the download page when convenient."
        } else {
            "PineapplePeps ${release.versionName} is ready. Download it manually when convenient."
        }
        // Channel importance controls alerting on Android 8 and later, and setPriority covers
        // older versions.
        val notification = NotificationCompat.Builder(
            context,
            if (release.critical) CRITICAL_CHANNEL_ID else CHANNEL_ID
        )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(
                if (release.critical) "Important update available"
                else "PineapplePeps update available"
            )
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (release.critical) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
        // The release is recorded only after notify runs, and apply writes to disk in the
        // background.
        prefs.edit()
            .putInt(KEY_LAST_NOTIFIED_VERSION, release.versionCode)
            .putBoolean(KEY_LAST_NOTIFICATION_CRITICAL, release.critical)
            .apply()
    }

    /**
     * Removes the update notice, whether it was critical or normal.
     */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
