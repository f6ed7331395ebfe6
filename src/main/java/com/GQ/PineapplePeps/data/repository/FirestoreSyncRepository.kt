/*
 * Thin wrapper around ProfileSyncEngine for one uid and one local profile, which defaults to the
 * active one. Every call forwards to the engine, except resolveConflict, which invokes the
 * conflict's own onResolve callback.
 */
package com.GQ.PineapplePeps.data.repository

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

class FirestoreSyncRepository(
    context: Context,
    val uid: String,
    profileId: String = LocalProfiles.active(context)
) {
    private val engine = ProfileSyncEngine(TrackerRepository(context, profileId), uid)
    val pendingConflicts: StateFlow<List<PendingConflict>> = engine.pendingConflicts
    val status: StateFlow<TrackerSyncStatus> = engine.status

    fun startListening() = engine.start()
    fun stopListening() = engine.stop()
    fun requestSync() = engine.requestSync()
    suspend fun pushAllLocal(): Int = engine.syncNow()

    suspend fun resolveConflict(conflict: PendingConflict, keepLocal: Boolean) {
        conflict.onResolve(keepLocal)
    }
}
