package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.SyncBaseline
import com.google.gson.JsonParser

object SyncPolicy {
    fun samePayload(a: String?, b: String?, ignoreTimestamp: Boolean = false): Boolean {
        if (a == null || b == null) return a == b
        val left = JsonParser.parseString(a).asJsonObject
        val right = JsonParser.parseString(b).asJsonObject
        // Removing the timestamp first makes payloads that differ only in lastModifiedMs compare
        // equal.
        if (ignoreTimestamp) { left.remove("lastModifiedMs"); right.remove("lastModifiedMs") }
        return left == right
    }

    fun matchesExpected(write: PendingSyncWrite, remote: String?, modifiedMs: Long, deleted: Boolean): Boolean {
        // A null expectedExists matches only when the remote is absent and not marked deleted.
        val expectedExists = write.expectedExists ?: return remote == null && !deleted
        if (expectedExists != (remote != null)) return false
        if (remote == null) {
            // With no remote payload, the timestamp must match, or an expected 0 stands for a
            // record that never existed.
            return write.expectedModifiedMs == modifiedMs || (!deleted && write.expectedModifiedMs == 0L)
        }
        return if (write.expectedJson != null) {
            samePayload(write.expectedJson, remote)
        } else {
            write.expectedModifiedMs == modifiedMs
        }
    }

    enum class RemoteDecision { KEEP_LOCAL, REMOTE_WINS, REMOTE_DELETE, CONFLICT, UNCHANGED }

    /** The local copy differs from the last synced state; a record never synced counts as changed when it exists. */
    fun localChanged(localExists: Boolean, local: String?, baseline: SyncBaseline?): Boolean {
        if (baseline == null) return localExists
        if (localExists != baseline.remoteExists) return true
        if (local == null) return false
        return baseline.payloadJson?.let { !samePayload(local, it) } ?: (modified(local) > baseline.lastSyncedModifiedMs)
    }

    /** The remote copy is still the one the baseline recorded. */
    fun remoteAtBaseline(remoteModified: Long, remoteDeleted: Boolean, baseline: SyncBaseline?): Boolean =
        baseline != null && remoteModified == baseline.lastSyncedModifiedMs && remoteDeleted != baseline.remoteExists

    /** What to do with a remote copy when no local write is queued. */
    fun remoteChange(localChanged: Boolean, remoteModified: Long, remoteDeleted: Boolean, baseline: SyncBaseline): RemoteDecision {
        val remoteMoved = remoteModified > baseline.lastSyncedModifiedMs || (remoteDeleted && baseline.remoteExists)
        return when {
            !remoteMoved -> if (localChanged) RemoteDecision.KEEP_LOCAL else RemoteDecision.UNCHANGED
            localChanged -> RemoteDecision.CONFLICT
            remoteDeleted -> RemoteDecision.REMOTE_DELETE
            else -> RemoteDecision.REMOTE_WINS
        }
    }

    /** With no baseline, two copies that differ beyond their timestamps need the user's choice. */
    fun bootstrapDecisionNeedsConflict(local: String, remote: String?): Boolean =
        remote != null && !samePayload(local, remote, true)

    /** A queued write conflicts with a remote copy that moved past the baseline to other content. */
    fun writeNeedsConflict(base: String?, payload: String?, remote: String?, baseline: SyncBaseline?, remoteModified: Long): Boolean =
        !samePayload(payload, remote, true) && !samePayload(base, remote, true) &&
            (baseline == null || remoteModified > baseline.lastSyncedModifiedMs)

    /** Generations are time based, so a later write has a larger one. */
    fun newGeneration(): Long = System.currentTimeMillis()

    private fun modified(json: String) = JsonParser.parseString(json).asJsonObject.get("lastModifiedMs")?.asLong ?: 0L
}
