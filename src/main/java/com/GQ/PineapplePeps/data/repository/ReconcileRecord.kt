package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.repository.ProfileSyncEngine.Remote

// Local changes that were never queued are enqueued first, then the pending write is compared with the remote copy.
private suspend fun ProfileSyncEngine.reconcileRecord(name: String, id: String, value: Remote) {
    val key = "$name:$id"
    var write = db.pendingSyncDao().get(key)
    val baseline = db.syncBaselineDao().get(key)
    val localPayload = localJson(name, id)
    // Local data equal to the remote copy needs no queued write.
    if (write == null && localPayload != null && !SyncPolicy.samePayload(localPayload, value.json, true)) {
        val changed = baseline != null && modified(localPayload) > baseline.lastSyncedModifiedMs
        // Without a baseline, local data counts only if its modified time is positive and the
        // remote copy isn't deleted.
        val neverSyncedLocalData = baseline == null && !value.deleted && modified(localPayload) > 0L
        // Re-read so that write holds the row just queued.
        if (changed || neverSyncedLocalData) { repo.enqueue(name, id, localPayload); write = db.pendingSyncDao().get(key) }
    }
    if (write == null) {
        // No remote data and no earlier sync leave nothing to store.
        if (value.json == null && baseline == null && !value.deleted) return
        saveRemote(name, id, value)
        // A remote record that existed but vanished without a deletion mark queues a null payload.
        if (baseline?.remoteExists == true && value.json == null && !value.deleted) repo.enqueue(name, id, null)
        return
    }
    // The remote copy already holds the pending payload, so that write is finished and any
    // conflict is cleared.
    if (write.payloadJson?.let { SyncPolicy.samePayload(it, value.json, true) } == true) { db.pendingSyncDao().deleteGeneration(key, write.generation); saveRemote(name, id, value); removeConflict(key) }
    else if (!SyncPolicy.matchesExpected(write, value.json, value.modified, value.deleted)) addConflict(write, value)
}
