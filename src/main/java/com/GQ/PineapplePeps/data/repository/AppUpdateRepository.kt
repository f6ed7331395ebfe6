/*
 * Checks a remote JSON release manifest for a newer build and keeps the result both in
 * SharedPreferences and in one StateFlow that every instance shares through the companion object.
 * Construction loads the last saved result. checkNow fetches under a process-wide mutex, saves the
 * release and check time, drops any deferral that belongs to another version, publishes the new
 * state and passes the release to AppUpdateNotifier. remindLater records a deferral for one
 * version, which AppUpdateState later compares against the clock.
 */
package com.GQ.PineapplePeps.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.GQ.PineapplePeps.BuildConfig
import com.GQ.PineapplePeps.data.model.AppRelease
import com.GQ.PineapplePeps.data.model.AppReleaseManifest
import com.GQ.PineapplePeps.data.model.isNewerRelease
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppUpdateRepository(context: Context) {
    /**
     * The application context is kept so the repository does not hold onto a shorter-lived context
     * passed in.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val state: StateFlow<AppUpdateState> = sharedState.asStateFlow()

    init {
        reloadFromPreferences()
    }

    /**
     * Saved JSON counts as no release if it fails to parse or has a non-positive versionCode or a
     * blank versionName. The whole state is replaced, so checking and errorMessage return to their
     * defaults.
     */
    fun reloadFromPreferences() {
        val latestRelease = prefs.getString(KEY_LATEST_RELEASE, null)?.let { json ->
            runCatching { gson.fromJson(json, AppRelease::class.java) }.getOrNull()
                ?.takeIf { it.versionCode > 0 && it.versionName.isNotBlank() }
        }
        sharedState.value = AppUpdateState(
            latestRelease = latestRelease,
            lastCheckedMs = prefs.getLong(KEY_LAST_CHECKED, 0L),
            deferredVersionCode = prefs.getInt(KEY_DEFERRED_VERSION, 0),
            deferredUntilMs = prefs.getLong(KEY_DEFERRED_UNTIL, 0L)
        )
    }

    /**
     * The mutex serialises concurrent checks, so a second caller waits and then performs its own
     * fetch.
     */
    suspend fun checkNow(): Result<AppUpdateState> = checkMutex.withLock {
        sharedState.update { it.copy(checking = true, errorMessage = null) }
        // On success a freshly built AppUpdateState replaces the old one, which also clears
        // checking and any earlier errorMessage.
        runCatching { fetchLatestRelease() }
            .fold(onSuccess = { release ->
                val now = System.currentTimeMillis()
                val currentDeferredVersion = prefs.getInt(KEY_DEFERRED_VERSION, 0)
                // A deferral recorded for a different version no longer applies.
                val sameReleaseRemains = currentDeferredVersion == 0 || currentDeferredVersion == release.versionCode
                prefs.edit {
                    putString(KEY_LATEST_RELEASE, gson.toJson(release))
                    putLong(KEY_LAST_CHECKED, now)
                    // Example: a deferral saved for version 41 is removed when 42 is fetched,
                    // while a saved 42, or no deferral (0), is kept.
                    if (!sameReleaseRemains) {
                        remove(KEY_DEFERRED_VERSION)
                        remove(KEY_DEFERRED_UNTIL)
                    }
                }
                val updatedState = AppUpdateState(
                    latestRelease = release,
                    lastCheckedMs = now,
                    deferredVersionCode = if (sameReleaseRemains) prefs.getInt(KEY_DEFERRED_VERSION, 0) else 0,
                    deferredUntilMs = if (sameReleaseRemains) prefs.getLong(KEY_DEFERRED_UNTIL, 0L) else 0L
                )
                sharedState.value = updatedState
                AppUpdateNotifier.notifyIfNeeded(appContext, prefs, release)
                if (!isNewerRelease(BuildConfig.VERSION_CODE, release)) {
                    AppUpdateNotifier.cancel(appContext)
                }
                Result.success(updatedState)
            }, onFailure = { error ->
                sharedState.update {
                    // IOException covers unreachable hosts and non-2xx responses. Gson parse
                    // errors and the manifest's require check get the second message.
                    it.copy(
                        checking = false,
                        errorMessage = if (error is IOException) {
                            "Could not reach the update service. Check your connection and try again."
                        } else {
                            "The update information could not be read. Please try again later."
                        }
                    )
                }
                Result.failure(error)
            })
    }

    /**
     * nowMs can be passed in to fix the clock, so a call at 1,000 ms defers until 86,401,000 ms.
     * Only one deferral is stored, so a later call for any version overwrites it.
     */
    fun remindLater(release: AppRelease, nowMs: Long = System.currentTimeMillis()) {
        val deferredUntil = nowMs + REMIND_LATER_MS
        prefs.edit {
            putInt(KEY_DEFERRED_VERSION, release.versionCode)
            putLong(KEY_DEFERRED_UNTIL, deferredUntil)
        }
        sharedState.update {
            it.copy(
                deferredVersionCode = release.versionCode,
                deferredUntilMs = deferredUntil
            )
        }
    }

    /**
     * The blocking network work runs on Dispatchers.IO, and the connection is disconnected in
     * finally whether reading succeeds or throws.
     */
    private suspend fun fetchLatestRelease(): AppRelease = withContext(Dispatchers.IO) {
        val connection = URL(System.getProperty(MANIFEST_URL_PROPERTY, MANIFEST_URL)).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "PineapplePeps-Android/4.9.1")
        try {
            val status = connection.responseCode
            // Any status outside 2xx becomes an IOException, so checkNow reports it as a
            // connection problem.
            if (status !in 200..299) throw IOException("Update service returned HTTP $status")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val manifest = gson.fromJson(body, AppReleaseManifest::class.java)
            val latest = manifest.latest
            // A release with a non-positive versionCode or a blank name throws
            // IllegalArgumentException. reloadFromPreferences applies the same checks to saved
            // data.
            require(latest.versionCode > 0 && latest.versionName.isNotBlank()) {
                "Release manifest is missing version information"
            }
            latest
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val PREFS_NAME = "pineapple_app_updates"
        const val MANIFEST_URL = "https://pineapplepeps.example/releases.json"
        /** A system property that points the check at another release file, such as a local one. */
        const val MANIFEST_URL_PROPERTY = "pineapplepeps.manifestUrl"
        const val RELEASE_PAGE_URL = "https://pineapplepeps.example/#install"
        const val KEY_LAST_CHECKED = "last_checked_ms"
        const val CHECK_INTERVAL_MS = 84L * 60 * 60 * 1_000
        private const val KEY_LATEST_RELEASE = "latest_release_json"
        private const val KEY_DEFERRED_VERSION = "deferred_version_code"
        private const val KEY_DEFERRED_UNTIL = "deferred_until_ms"
        /**
         * 24 hours in milliseconds, the length of one remind-later deferral.
         */
        private const val REMIND_LATER_MS = 24L * 60 * 60 * 1_000
        private val gson = Gson()
        private val checkMutex = Mutex()
        /**
         * Because they live in the companion, the flow, the mutex and Gson are shared by all
         * repository instances in the process.
         */
        private val sharedState = MutableStateFlow(AppUpdateState())
    }
}
