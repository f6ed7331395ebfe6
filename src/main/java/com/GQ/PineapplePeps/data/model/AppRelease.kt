package com.GQ.PineapplePeps.data.model

/**
 * Release metadata for in-app updates.
 *
 * Every field has a default, so a release can be built with only some fields set.
 */
data class AppRelease(
    val versionName: String = "",
    val versionCode: Int = 0,
    val releaseDate: String = "",
    val releaseDateDisplay: String = "",
    val fileName: String = "",
    val fileSizeBytes: Long = 0,
    val fileSizeDisplay: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val notes: List<String> = emptyList(),
    val critical: Boolean = false
)

/**
 * Returns true when [release] advertises a strictly higher version than the
 * installed [currentVersionCode].
 */
fun isNewerRelease(currentVersionCode: Int, release: AppRelease?): Boolean =
    release != null && release.versionCode > currentVersionCode

/**
 * A system notification is allowed for a strictly newer version, or once per
 * version when that release escalates from regular to critical.
 */
fun shouldNotifyAboutRelease(
    currentVersionCode: Int,
    lastNotifiedVersionCode: Int,
    lastNotificationWasCritical: Boolean,
    release: AppRelease
): Boolean {
    // Releases at or below the installed version never notify, even when critical.
    if (!isNewerRelease(currentVersionCode, release)) return false
    return when {
        release.versionCode > lastNotifiedVersionCode -> true
        // Example: installed 10, last notified 12 as regular, release 12 now critical gives true.
        // Once that critical notice is recorded, the same release gives false.
        release.versionCode == lastNotifiedVersionCode &&
            release.critical &&
            !lastNotificationWasCritical -> true
        else -> false
    }
}

/** Allows an automatic check when none has run yet or [intervalMs] has passed since the last one. */
fun shouldRunAutomaticUpdateCheck(
    lastCheckedMs: Long,
    nowMs: Long,
    intervalMs: Long
): Boolean = lastCheckedMs <= 0L || nowMs - lastCheckedMs >= intervalMs
