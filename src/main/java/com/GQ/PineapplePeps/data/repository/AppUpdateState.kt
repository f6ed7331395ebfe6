/*
 * Immutable snapshot of update status: the latest known release, its check time, a deferral tied
 * to one versionCode, and the flags of a running check.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.AppRelease
import com.GQ.PineapplePeps.data.model.isNewerRelease

data class AppUpdateState(
    val latestRelease: AppRelease? = null,
    val lastCheckedMs: Long = 0L,
    val deferredVersionCode: Int = 0,
    val deferredUntilMs: Long = 0L,
    val checking: Boolean = false,
    val errorMessage: String? = null
) {
    fun availableRelease(currentVersionCode: Int): AppRelease? =
        latestRelease?.takeIf { isNewerRelease(currentVersionCode, it) }

    fun shouldShowBanner(currentVersionCode: Int, nowMs: Long): Boolean {
        val release = availableRelease(currentVersionCode) ?: return false
        // Example: with 42 deferred until T, the banner for 42 stays hidden while nowMs < T and
        // shows again at T or once 43 arrives.
        return release.versionCode != deferredVersionCode || nowMs >= deferredUntilMs
    }
}
