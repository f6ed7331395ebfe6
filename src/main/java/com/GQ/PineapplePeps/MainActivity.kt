package com.GQ.PineapplePeps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.GQ.PineapplePeps.data.repository.AppUpdateNotifier
import com.GQ.PineapplePeps.util.AppIconManager
import com.GQ.PineapplePeps.util.AppUpdateScheduler

/**
 * Host Activity: sets up notification channels, schedules the periodic
 * update check and renders the app UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are registered before anything can post; a notification sent to an unregistered
        // channel is not shown.
        createNotificationChannels()
        AppUpdateScheduler.schedule(this)
        // Title the task in Recents to match the current app icon.
        AppIconManager.applyTaskDescription(this)
        enableEdgeToEdge()
        setContent { PineappleApp() }
    }

    /**
     * Registers the shot reminder channel and the app update channels.
     */
    private fun createNotificationChannels() {
        // Running this on every launch is harmless: an existing channel keeps the user's chosen
        // importance, and only its name and description update.
        val channel = NotificationChannel(
            "pineapple_peps_reminders",
            "Shot Reminders",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Reminders to log your peptide shots" }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
        AppUpdateNotifier.createChannels(this)
    }
}
