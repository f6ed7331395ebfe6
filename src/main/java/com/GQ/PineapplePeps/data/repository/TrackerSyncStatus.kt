/*
 * Snapshot of sync state; the defaults describe idle, nothing pending and no error.
 */
package com.GQ.PineapplePeps.data.repository

data class TrackerSyncStatus(
    val syncing: Boolean = false,
    val pending: Int = 0,
    val error: String? = null,
)
