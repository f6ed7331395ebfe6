package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.repository.ProfileSyncEngine.Remote

// Keeping the local write rebases it on the current remote state; otherwise the write is dropped and the remote copy is stored.
internal suspend fun ProfileSyncEngine.resolveConflict(keepLocal: Boolean, latest: PendingSyncWrite, current: Remote) {
    if (keepLocal) {
        // Stores the current remote copy as the expected base; a null json records that the remote
        // document was absent.
        db.pendingSyncDao().upsert(
            latest.copy(expectedModifiedMs = current.modified, expectedJson = current.json, expectedExists = current.json != null)
        )
    } else {
        // Dropping the write drops the local version; the remote copy below replaces it.
        db.pendingSyncDao().deleteGeneration(latest.key, latest.generation)
        saveRemote(latest.collectionName, latest.recordId, current)
    }
}
