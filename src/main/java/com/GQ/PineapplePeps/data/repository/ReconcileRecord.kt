/*
 * Reconciles one record, keyed "name:id", against its remote copy by queueing local edits, storing
 * the remote copy, or recording a conflict.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.repository.ProfileSyncEngine.Remote

// Local changes that were never queued are enqueued first, then the pending write is compared with the remote copy.
private suspend fun ProfileSyncEngine.reconcileRecord(name: String, id: String, remote: Remote) {
    val key = "$name:$id"
    var write = db.pendingSyncDao().get(key)
    val baseline = db.syncBaselineDao().get(key)
    val localPayload = localJson(name, id)
    if (write == null && localPayload != null && !SyncPolicy.samePayload(localPayload, remote.json, true)) {
        // Local edits count only when newer than the baseline, e.g. modified 5000 after synced
        // 4000.
        val changed = baseline != null && modified(localPayload) > baseline.lastSyncedModifiedMs
        val neverSyncedLocalData = baseline == null && !remote.deleted && modified(localPayload) > 0L
        if (changed || neverSyncedLocalData) { repo.enqueue(name, id, localPayload); write = db.pendingSyncDao().get(key) }
    }
    if (write == null) {
        // The record is absent remotely and was never synced, so there is nothing to store.
        if (remote.json == null && baseline == null && !remote.deleted) return
        saveRemote(name, id, remote)
        // The record was seen remotely before but is now missing without a deletion marker, so a
        // null write is queued.
        if (baseline?.remoteExists == true && remote.json == null && !remote.deleted) repo.enqueue(name, id, null)
        return
    }
    // A pending write that matches remote is cleared; one whose expected remote state differs
    // becomes a conflict.
    if (write.payloadJson?.let { SyncPolicy.samePayload(it, remote.json, true) } == true) { db.pendingSyncDao().deleteGeneration(key, write.generation); saveRemote(name, id, remote); removeConflict(key) }
    else if (!SyncPolicy.matchesExpected(write, remote.json, remote.modified, remote.deleted)) addConflict(write, remote)
}
