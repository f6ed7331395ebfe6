package com.GQ.PineapplePeps.data.model

/**
 * The last synced state recorded for one key.
 */
data class SyncBaseline(
    val key: String,
    val lastSyncedModifiedMs: Long,
    val payloadJson: String? = null,
    val remoteExists: Boolean = true,
)
