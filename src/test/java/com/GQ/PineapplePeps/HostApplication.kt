package com.GQ.PineapplePeps

import android.app.Application

/**
 * The device's part that Robolectric leaves out: Android creates the manifest's content providers
 * (androidx.startup's, which starts WorkManager) before the application's onCreate. Robolectric
 * creates them only on first use, so this does it at start. Named in robolectric.properties.
 */
class HostApplication : Application() {
    override fun onCreate() {
        contentResolver.acquireContentProviderClient("$packageName.androidx-startup")?.close()
        super.onCreate()
    }
}
